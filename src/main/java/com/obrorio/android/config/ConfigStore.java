/*
 * Declares typed getters that take a default, typed setters, array and nested-store access, key
 * queries, and overlay and filter operations driven by a JSONObject of paths. JsonStore implements
 * it.
 */
package com.obrorio.android.config;

import java.util.Set;

import org.json.JSONObject;

/**
 * Typed access to one level of configuration; JsonStore keeps it in a JSONObject.
 */
public interface ConfigStore {
    Double getDouble(String key, Double defaultValue);

    Integer getInt(String key, Integer defaultValue);

    Long getLong(String key, Long defaultValue);

    Object getAny(String key, Object defaultValue);

    String getString(String key, String defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    Object[] getArray(String key, Object[] defaultValue, Class<?> tClass);

    /**
     * Returns a nested level as its own ConfigStore; the default here is a String, not a store.
     */
    ConfigStore getStore(String key, String defaultValue);

    Set<String> keySet();

    boolean has(String key);

    boolean isNestedObject(String key);

    void putBoolean(String key, Boolean value);

    void putDouble(String key, Double value);

    void putInt(String key, Integer value);

    void putLong(String key, Long value);

    void putString(String key, String value);

    void putObject(String key, JSONObject jsonObject);

    void putArray(String key, Object[] arr);

    void addToArray(String key, Object value);

    void remove(String key);

    ConfigStore overlay(JSONObject paths);

    boolean matchesFilter(ConfigStore configStore, JSONObject paths);

    /**
     * toJSONObject and asString give the level's content in JSON form.
     */
    JSONObject toJSONObject();

    String asString();
}
