/*
 * Receives each delivered message as its name and JSON body.
 */
package com.obrorio.android.events;

import org.json.JSONObject;

public interface MessageListener {
    void onMessage(String messageName, JSONObject messageBody);
}
