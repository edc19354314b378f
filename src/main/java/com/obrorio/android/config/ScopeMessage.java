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
     * The scope is fixed at construction from ConfigScope.getCurrent(), not from the type or body.
     */
    public ScopeMessage(String type, JSONObject json) {
        super(type, json);
        scope = ConfigScope.getCurrent();
    }

    public final ConfigScope getScope() {
        return scope;
    }
}
