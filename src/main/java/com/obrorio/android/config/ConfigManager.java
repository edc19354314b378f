/*
 * Holds layered configuration as five JSON scopes in an array indexed by each scope's priority,
 * merged into one JSON object and exposed as an ObservableConfig tree. At start, the scopes are
 * either restored from storage or filled with built-in defaults. After that, asset changes replace
 * whole scopes through updateScope, and edits made through the tree are queued in pendingUpdate
 * for PartialUpdateTask to apply to the SDK scope. Each setScope schedules a save through
 * ScopeSaver, and each merge notifies the registered ConfigListeners.
 */
package com.obrorio.android.config;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.events.MessageListener;
import com.obrorio.android.logging.ErrorReporter;
import com.obrorio.android.message.Messaging.MessageBus;
import com.obrorio.android.util.MainThreadExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager implements MessageListener {
    static String baseUrl = "https://assets.config-cdn.example/api/config/default/";

    /**
     * Priority doubles as the index into scopes, so the values must stay unique and within 0..4;
     * DEFAULT_CONFIG has the highest value and sizes the array.
     */
    public enum ConfigScope {
        DEFAULT_CONFIG("default_config", 4),
        APP_CONFIG("app_config", 3),
        OFFERS_API_CONFIG("offers_api_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0);

        private String configName;
        private int priority = 0;

        private ConfigScope(String name, int priority) {
            this.configName = name;
            this.priority = priority;
        }
        /**
         * Returns null for any name no scope uses, such as "update_app_config"; onMessage relies
         * on this to tell scope messages from update requests.
         */
        public static ConfigScope fromName(String name) {
            for (ConfigScope scope : values()) {
                if (scope.configName.equals(name)) {
                    return scope;
                }
            }
            return null;
        }

        public final int getPriority() {
            return priority;
        }

        public final String getTtlKey() {
            return "ttl_" + toString();
        }

        @Override
        public final String toString() {
            return configName;
        }
    }

    JSONObject[] scopes = new JSONObject[ConfigScope.DEFAULT_CONFIG.getPriority() + 1];

    ErrorReporter log = ErrorReporter.getInstance().forOwner(this);

    JSONObject mergedJson = new JSONObject();
    ObservableConfig mergedConfig = new ObservableConfig();
    /**
     * Local edits waiting to be applied by PartialUpdateTask. ChangeListener and PartialUpdateTask
     * access it while synchronized on this manager, and it is null when nothing is queued.
     */
    JSONObject pendingUpdate = null;

    /**
     * Holds the initial load task (restore or defaults) until it runs. While it is non-null,
     * PartialUpdateTask runs it first instead of patching scopes that the load would overwrite.
     */
    Runnable updateTask = null;
    private Runnable restoreTask = new RestoreStateTask(this);
    Runnable populateDefaultsTask = new PopulateDefaultsTask(this);

    Runnable partialUpdateTask = new PartialUpdateTask(this);

    ArrayList<ConfigListener> listeners = new ArrayList<ConfigListener>();

    private AssetsManager assetFetcher;

    protected static MainThreadExecutor getScheduler(){
        return MainThreadExecutor.getInstance();
    }

    /**
     * Each rebuild creates a new tree with a new ChangeListener, so edits made through the current
     * tree reach this manager's pendingUpdate.
     */
    final void rebuildConfigTree() {
        mergedConfig = new ObservableConfig(mergedJson);
        mergedConfig.addListener(new ObservableConfig.ChangeListener(this));
    }

    public final void addListener(ConfigListener l) {
        getScheduler().assertOnMainThread();
        listeners.add(l);
    }

    /**
     * isAvailable decides at construction whether the initial load restores saved scopes or writes
     * defaults.
     */
    public interface ConfigStorage {
        JSONObject loadScope(ConfigScope scope) throws IOException, JSONException;

        void saveScope(ConfigScope scope, JSONObject json) throws IOException;

        boolean isAvailable();
    }

    /**
     * Collects the scopes whose JSON must be written and writes them in FlushTask; the set
     * de-duplicates repeated requests for the same scope.
     */
    public final static class ScopeSaver {
        ErrorReporter log = ErrorReporter.getInstance().forOwner(this);
        final ConfigStorage storage;
        final  ScopeReader scopeReader;

        Set<ConfigScope> pendingScopes = new HashSet<ConfigScope>();

        Long lastFlushTime = null;

        Runnable flushTask;

        static class ScopeReader {
            final ConfigManager owner;
            ScopeReader(ConfigManager owner) {
                this.owner = owner;
            }

            /**
             * Reads the live slot, so a flush writes the scope as it is when the flush runs, not
             * as it was when the flush was scheduled.
             */
            public JSONObject getScopeJson(ConfigScope scope) {
                return owner.scopes[scope.getPriority()];
            }
        }

        public ScopeSaver(ConfigStorage storage, ScopeReader reader) {
            getScheduler().assertOnMainThread();
            flushTask = new FlushTask(this);

            log.info("saver");
            this.storage = storage;
            this.scopeReader = reader;
        }

        public final ConfigStorage getStorage(){
            return this.storage;
        }

        // schedule flush
        public final void scheduleFlush(ConfigScope scope) {
            getScheduler().assertOnMainThread();

            log.debug("scheduleFlush", scope);
            pendingScopes.add(scope);
            if (lastFlushTime == null) {
                lastFlushTime = new Date().getTime();
            }

            // The delayed flush is aimed 30 seconds after lastFlushTime. For example, if the last
            // flush was 10 s ago, delta is 30000 − 10000 = 20000 ms. The task is also posted to
            // run right away.
            final int MAX_INTERVAL = 1000 * 30;
            long delta = lastFlushTime + MAX_INTERVAL - new Date().getTime();
            log.debug("delta", delta);

            getScheduler().post(flushTask);
            getScheduler().postDelayed(flushTask, delta);
        }
    }

    final ScopeSaver saver;

    public ConfigManager(MessageBus messageBus, final AssetsManager assetFetcher, ConfigStorage storage){
        // Every slot starts as an empty object, so the first merge and hasAppConfig see no data
        // rather than null.
        for (int i = 0; i < scopes.length; i++) {
            scopes[i] = new JSONObject();
        }

        getScheduler().assertOnMainThread();

        log.info("new Configuration");

        this.assetFetcher = assetFetcher;

        saver = new ScopeSaver(storage, new ScopeSaver.ScopeReader(this));

        // The chosen task is kept in updateTask as well as executed, so PartialUpdateTask can run
        // it first if it is still pending.
        updateTask = storage.isAvailable() ? restoreTask : populateDefaultsTask;
        getScheduler().execute(updateTask);

        // Subscribe for assets updates
        for (ConfigScope scope : ConfigScope.values()) {
            // SDK_CONFIG gets no asset listener; it changes only through restore, local edits and
            // the garbage collection in updateScope.
            if (scope != ConfigScope.SDK_CONFIG) {
                assetFetcher.addListener(scope.toString(), new AssetUpdateListener(this, assetFetcher, scope));
            }
        }
        // The three update_* names ask for an asset refresh, while the three bare scope names
        // carry scope contents; both kinds arrive in onMessage.
        messageBus.subscribe("update_default_config", this);
        messageBus.subscribe("update_app_config", this);
        messageBus.subscribe("update_user_config", this);

        messageBus.subscribe(ConfigScope.DEFAULT_CONFIG.toString(), this);
        messageBus.subscribe(ConfigScope.APP_CONFIG.toString(), this);
        messageBus.subscribe(ConfigScope.USER_CONFIG.toString(), this);

        mergeScopes();
    }

    /**
     * Replaces one scope and re-merges, but first removes stale objects from the SDK scope. For
     * each key path that differs between the old and new JSON, an object at that path in the SDK
     * scope is removed unless some scope other than SDK and this one still holds an object there.
     * Example: if the app scope drops "offers" and only the SDK scope has an "offers" object, that
     * object is removed too.
     */
    public final void updateScope(ConfigScope scope, JSONObject json) throws JSONException {
        JSONObject previous = scopes[scope.getPriority()];
        if (previous != null && scopes[ConfigScope.SDK_CONFIG.getPriority()] != null) {
            ArrayList<String[]> keys = JsonStore.diffKeyPaths(previous, json);
            boolean changed = false;
            JSONObject sdkJson = scopes[ConfigScope.SDK_CONFIG.getPriority()];
            if (keys.size() > 0) {
                // Works on a copy, so the stored SDK object stays untouched unless something is
                // removed and setScope installs the copy.
                sdkJson = (JSONObject) JsonStore.copyJson(sdkJson);
                changed = false;
                for (String[] path : keys) {
                    Object obj = JsonStore.getPath(sdkJson, path);
                    if (obj != null && obj instanceof JSONObject) {
                        boolean found = false;
                        for (ConfigScope test : ConfigScope.values())
                            if (test != ConfigScope.SDK_CONFIG && test != scope
                                    && scopes[test.getPriority()] != null) {
                                Object testObj = JsonStore.getPath(scopes[test.getPriority()], path);
                                if (testObj != null && testObj instanceof JSONObject)
                                    found = true;
                            }

                        if (!found) {
                            JsonStore.removePath(sdkJson, path);
                            String debugKey = "";
                            for (String str : path) debugKey += "." + str;
                            log.debug("gc", debugKey);
                            changed = true;
                        }
                    }
                }
            }

            if (changed) {
                // have to perform GC
                setScope(ConfigScope.SDK_CONFIG, sdkJson);
            }
        }

        setScope(scope, json);

        mergeScopes();
    }

    /**
     * mergeScopes passes null for both patches, meaning a full rebuild; PartialUpdateTask passes
     * the applied change and the queued local edits.
     */
    public interface ConfigListener {
        void onConfigChanged(ObservableConfig newConfig, JSONObject jsonPatch, JSONObject sdkJsonPatch);
    }

    @Override
    public final void onMessage(String messageName, JSONObject messageBody) {
        getScheduler().assertOnMainThread();

        log.info("gotMessage(" + messageName + "): updating");

        // A body named after a scope is stored as that scope's asset data, while an update_* name
        // only asks the asset manager to fetch the matching scope.
        if (ConfigScope.fromName(messageName) != null) {
            ScopeMessage message = new ScopeMessage(messageName, messageBody);
            assetFetcher.store(message.getScope().toString(), messageBody.toString().getBytes());
        }
        else if (messageName.equals("update_default_config") || messageName.equals("update_app_config")
                || messageName.equals("update_user_config")) {
            ConfigUpdateMessage message = new ConfigUpdateMessage(messageName, messageBody);

            ConfigScope scope=null;
            if (message.getType().equals("update_default_config")) { scope = ConfigScope.DEFAULT_CONFIG; }
            else if (message.getType().equals("update_app_config")) { scope = ConfigScope.APP_CONFIG; }
            else if (message.getType().equals("update_user_config")) { scope = ConfigScope.USER_CONFIG; }
            assetFetcher.requestUpdate(scope.toString());
        }
    }

    /**
     * Merges the new JSON with anything already queued, then cancels and reposts the partial
     * update task so that several calls collapse into one pending run.
     */
    public final void queuePartialUpdate(JSONObject json) {
        try {
            pendingUpdate = (JSONObject) JsonStore.merge(new JSONObject[]{json, pendingUpdate});
        } catch (JSONException e) {
            log.report(e);
        }
        getScheduler().cancel(partialUpdateTask);
        getScheduler().post(partialUpdateTask);
    }

    /**
     * If the merge fails, the previous merged JSON and tree stay in place and no listener is
     * notified.
     */
    protected final void mergeScopes() {
        getScheduler().assertOnMainThread();

        log.trace("regenerate merged config");

        try {
            mergedJson = (JSONObject) JsonStore.merge(this.scopes);
            mergedJson = mergedJson != null ? mergedJson : new JSONObject();
            rebuildConfigTree();
        }
        catch (JSONException e) {
            log.warn("Unable to merge scopes");
            log.report(e);
            return;
        }

        for (ConfigListener listener : listeners) {
            listener.onConfigChanged(mergedConfig, null, null);
        }
    }

    protected final void setScope(ConfigScope scopeName, JSONObject newJson) {
        getScheduler().assertOnMainThread();

        log.info("set scope " + scopeName.toString());
        log.debug("newJson", newJson);

        // A top-level "ttl" is copied to the scope-specific key and the original key is kept. For
        // example, "ttl": 60 in APP_CONFIG also sets "ttl_app_config" to 60.
        if (newJson.has("ttl")) {
            try {
                newJson.put(scopeName.getTtlKey(), newJson.get("ttl"));
            }
            catch (JSONException ex) {
                log.report(ex);
            }
        }

        // The object is stored as passed, and this same object is what the saver later writes.
        scopes[scopeName.getPriority()] = newJson;
        saver.scheduleFlush(scopeName);
    }

    /**
     * An APP scope that is present but empty counts as no app config.
     */
    public final boolean hasAppConfig() {
        return scopes[ConfigScope.APP_CONFIG.getPriority()] != null &&
                scopes[ConfigScope.APP_CONFIG.getPriority()].length() > 0;
    }

    // getter for merged config
    public final ObservableConfig getConfig() {
        getScheduler().assertOnMainThread();

        return mergedConfig;
    }

    /**
     * Unlike scheduleFlush, the forced flush writes only the SDK scope.
     */
    public final void scheduleForceFlush() {
        getScheduler().execute(new ForceFlushTask(saver));
    }
}
