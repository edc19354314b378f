/*
 * Base for config objects whose data lives in a ConfigStore, with a JsonStore used when none is
 * given; subclasses render themselves through toJson. Two nodes are equal when they share a class
 * and a store class and the other node's store matches this node's JSON as a filter; the key and
 * string forms come directly from the store.
 */
package com.obrorio.android.config;

import com.obrorio.android.logging.ErrorReporter;

import org.json.JSONObject;

public abstract class ConfigNode {
    private ErrorReporter log = ErrorReporter.getInstance().forOwner(this);
    public ConfigStore strategy;

    public ConfigNode(ConfigStore strategy) {
        this.strategy = strategy != null ? strategy : new JsonStore();
    }

    public abstract JSONObject toJson();


    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        ConfigNode c = (ConfigNode) o;
        if (strategy.getClass() != c.strategy.getClass())
            return false;

        return c.strategy.matchesFilter(strategy, toJson());
    }

    public String getKey() {
        return strategy.asString();
    }

    @Override
    public String toString() {
        return strategy.toString();
    }
}
