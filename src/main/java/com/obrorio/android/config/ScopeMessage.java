package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.message.Message;

import org.json.JSONObject;

/**
 * A message carrying the contents of a config scope.
 */
final class ScopeMessage extends Message {
    private ConfigScope scope;

    /**
     * The scope is the one that the message type names, fixed at construction.
     */
    public ScopeMessage(String type, JSONObject json) {
        super(type, json);
        scope = ConfigScope.fromName(type);
    }

    public final ConfigScope getScope() {
        return scope;
    }
}
