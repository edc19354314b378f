/*
 * A JsonStore tree that reports writes. Each node knows its key path from the root, child nodes
 * share their parent's listener list, and each changed value is passed to every listener together
 * with that path. ChangeListener records each change into the manager's pendingUpdate and reposts
 * PartialUpdateTask, which turns edits to the merged config into SDK-scope patches. Child stores
 * are cached per key until that key is written.
 */
package com.obrorio.android.config;

import com.obrorio.android.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObservableConfig extends JsonStore {
    public static class ChangeListener {
        ConfigManager config;

        public ChangeListener(){
        }

        ChangeListener(ConfigManager config) {
            this.config = config;
        }

        /**
         * Example: a change of key "size" under path ["download"] is stored as
         * pendingUpdate.download.size. A null value is stored as JSONObject.NULL so the key
         * survives in the patch. Cancelling before posting collapses a burst of changes into one
         * run.
         */
        public void onChanged(String[] path, String key, Object value) {
            config.log.info("onChanged");
            config.log.debug("path", Arrays.toString(path) + " key " + key + " val " + value);
            synchronized (config) {
                if (config.pendingUpdate == null)
                    config.pendingUpdate = new JSONObject();

                try {
                    ensurePath(config.pendingUpdate, path).put(key, value == null ? JSONObject.NULL : value);
                } catch (JSONException e) {
                    config.log.report(e);
                }
            }
            config.getScheduler().cancel(config.partialUpdateTask);
            config.getScheduler().post(config.partialUpdateTask);
        }
    }

    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
    private HashMap<String, ConfigStore> cache = new HashMap<String, ConfigStore>();
    /**
     * Empty at the root; getStore extends it with the child's key.
     */
    private String[] path = new String[]{};

    @Override
    public final ConfigStore overlay(JSONObject newJson) {
        ObservableConfig ob = (ObservableConfig) super.overlay(newJson);
        // The overlay keeps this node's path, so its writes are reported at the same place.
        ob.path = path;
        return ob;
    }

    public final void addListener(ChangeListener l) {
        listeners.add(l);
    }

    @Override
    protected final ConfigStore wrap(JSONObject jsonObject){
        ObservableConfig ob = new ObservableConfig(jsonObject);
        ob.listeners = listeners;
        return ob;
    }

    @Override
    public final ConfigStore getStore(String key, String defaultValue) {
        // A null child is cached too, so a missing key keeps returning null from the cache until
        // that key is written.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        ObservableConfig ob = (ObservableConfig) super.getStore(key, defaultValue);
        if (ob != null) {
            ob.path = Arrays.copyOf(path, path.length + 1);
            ob.path[path.length] = key;
            ob.listeners = listeners;
        }

        cache.put(key, ob);
        return ob;
    }

    @Override
    protected final boolean putIfChanged(String key, Object value) {
        boolean changed = super.putIfChanged(key, value);
        if (changed) {
            cache.remove(key);
            // Writes of an empty JSONObject are not reported; any other value, including null and
            // non-empty objects, is reported.
            if (value == null || value.getClass() != JSONObject.class || ((JSONObject) value).length() != 0) {
                for (ChangeListener listener : listeners)
                    listener.onChanged(path, key, value);
            }
        }
        return changed;
    }

    @Override
    public final ConfigStore parseStore(String newJson) {
        ObservableConfig ob;

        try {
            ob = new ObservableConfig(newJson);
        }
        catch (JSONException ex) {
            // Unparseable text yields an empty config after the error is reported.
            ErrorReporter.getInstance().forOwner(this).report(ex);
            ob = new ObservableConfig();
        }

        ob.listeners = this.listeners;
        return ob;
    }

    public ObservableConfig() {}
    private ObservableConfig(String configJson) throws JSONException {
        super(configJson);
    }
    public ObservableConfig(JSONObject configJson) {
        super(configJson);
    }
}
