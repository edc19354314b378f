package com.obrorio.android.config;

import com.obrorio.android.message.Message;

import org.json.JSONObject;

/**
 * An update_* message: asks for a fresh copy of the scope that its type names.
 */
final class ConfigUpdateMessage extends Message {
    public ConfigUpdateMessage(String type, JSONObject json) {
        super(type, json);
    }
}
