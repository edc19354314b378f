/*
 * Pairs a message type with its JSON body; only the type has a getter.
 */
package com.obrorio.android.message;

import org.json.JSONObject;

public class Message {
    private final String type;
    private final JSONObject body;

    public Message(String type, JSONObject body) {
        this.type = type;
        this.body = body;
    }

    public final String getType() {
        return type;
    }
}
