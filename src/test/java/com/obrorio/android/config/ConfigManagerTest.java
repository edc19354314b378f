/*
 * Tests ConfigManager, which holds one JSON object per ConfigScope in manager.scopes, indexed by
 * the scope's priority, and exposes them merged through getConfig. A higher scope wins key by key,
 * and nested objects merge field by field. The test supplies in-memory fakes: storage backed by
 * saved, with switches for unavailability and failed loads; an assets manager backed by assets;
 * and a subscriber map that captures each message listener by name. Saves run through the main
 * looper, so tests call idle before reading saved.
 */
package com.obrorio.android.config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.events.MessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    /**
     * Stands in for persistent storage: start seeds it, and saveScope writes into it through
     * JsonStore.copyJson.
     */
    final Map<ConfigScope, JSONObject> saved = new HashMap<>();
    /**
     * Together with failLoad, lets a test make storage unavailable or make every load throw.
     */
    boolean available = true;
    boolean failLoad;
    /**
     * Keyed by message name, such as "user_config" or "update_app_config"; a test calls the
     * captured listener to deliver a message.
     */
    final Map<String, MessageListener> subscribers = new HashMap<>();
    final Map<String, byte[]> assets = new HashMap<>();
    final Map<String, AssetsManager.AssetsListener> assetListeners = new HashMap<>();
    final List<String> requested = new ArrayList<>();
    final List<JSONObject> patches = new ArrayList<>();

    final ConfigManager.ConfigStorage storage = new ConfigManager.ConfigStorage() {
        public JSONObject loadScope(ConfigScope scope) throws IOException {
            if (failLoad) throw new IOException("unreadable");
            return saved.get(scope);
        }

        public void saveScope(ConfigScope scope, JSONObject json) {
            saved.put(scope, (JSONObject) JsonStore.copyJson(json));
        }

        public boolean isAvailable() {
            return available;
        }
    };

    /** Stores an asset and tells its listener, as the caller's assets manager does. */
    final AssetsManager assetsManager = new AssetsManager() {
        public void addListener(String name, AssetsListener listener) {
            assetListeners.put(name, listener);
        }

        public byte[] getAsset(String name) {
            return assets.get(name);
        }

        // The listener lookup expects the manager to have registered for this name first.
        public void store(String name, byte[] data) {
            assets.put(name, data);
            assetListeners.get(name).onAssetUpdated(name);
        }

        public void requestUpdate(String name) {
            requested.add(name);
        }
    };

    /**
     * Seeds saved with the given scopes, where null means none, before the manager is built, and
     * the manager reads them from there. The listener keeps only the patch of each change.
     */
    ConfigManager start(String defaults, String app, String sdk, String user) throws Exception {
        String[] jsons = {defaults, app, sdk, user};
        ConfigScope[] scopes = {ConfigScope.DEFAULT_CONFIG, ConfigScope.APP_CONFIG, ConfigScope.SDK_CONFIG, ConfigScope.USER_CONFIG};
        for (int i = 0; i < jsons.length; i++) {
            if (jsons[i] != null) saved.put(scopes[i], new JSONObject(jsons[i]));
        }
        // subscribers::put serves as the manager's subscribe function, recording each listener
        // under its message name.
        ConfigManager manager = new ConfigManager(subscribers::put, assetsManager, storage);
        manager.addListener((config, patch, sdkPatch) -> patches.add(patch));
        return manager;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    JSONObject scope(ConfigManager manager, ConfigScope scope) {
        // Reads one scope alone, unmerged, by its priority index.
        return manager.scopes[scope.getPriority()];
    }

    @Test
    public void restoresScopesFromStorageAndMergesByPriority() throws Exception {
        ConfigManager manager = start("{a:'def', b:'def', c:'def', o:{x:'def', y:'def'}}",
                "{a:'app', b:'app', o:{x:'app'}}", null, "{a:'user'}");
        ObservableConfig config = manager.getConfig();
        // User beats app and app beats default, so "a" comes from user, "b" from app and "c" from
        // default, while "o" takes x from app and y from default.
        assertEquals("user", config.getString("a", null));
        assertEquals("app", config.getString("b", null));
        assertEquals("def", config.getString("c", null));
        assertEquals("{\"x\":\"app\",\"y\":\"def\"}", config.getStore("o", null).asString());
        // A scope with nothing stored is an empty object rather than null.
        assertEquals(0, scope(manager, ConfigScope.SDK_CONFIG).length());
    }

    @Test
    public void seedsDefaultsWhenStorageIsUnavailableOrALoadFails() throws Exception {
        // Run 0 makes storage unavailable, and run 1 makes it available but has every load throw.
        // Both runs end on built-in defaults: ttl_default_config 60, the base URL with four URL
        // entries, and a download ratio of 2.0, saved under DEFAULT_CONFIG once the looper runs.
        for (int run = 0; run < 2; run++) {
            available = run == 1;
            failLoad = run == 1;
            saved.clear();
            ConfigManager manager = start(null, "{a:1}", null, null);
            ConfigStore config = manager.getConfig();
            assertEquals(Integer.valueOf(60), config.getInt("ttl_default_config", null));
            UrlConfig urls = new UrlConfig(config.getStore("urls", null).getStore("default_config", null));
            assertEquals(ConfigManager.baseUrl, urls.getUrl());
            assertEquals(4, urls.getUrlInfos().length);
            assertEquals(Double.valueOf(2.0), config.getStore("download", null).getDouble("ratio", null));
            idle();
            assertTrue(saved.get(ConfigScope.DEFAULT_CONFIG).has("download"));
        }
    }

    @Test
    public void changeThroughMergedConfigPatchesSdkScopeTellsListenersAndIsFlushed() throws Exception {
        ConfigManager manager = start("{o:{x:1, y:1}}", null, null, null);
        // A write through the merged view lands in SDK_CONFIG as a patch that holds only the
        // changed key, {"o":{"x":2}}. Listeners receive that patch and the flush saves it.
        manager.getConfig().getStore("o", null).putInt("x", 2);
        idle();
        assertEquals("{\"o\":{\"x\":2}}", scope(manager, ConfigScope.SDK_CONFIG).toString());
        assertEquals("{\"o\":{\"x\":2}}", patches.get(patches.size() - 1).toString());
        assertEquals("{\"o\":{\"x\":2}}", saved.get(ConfigScope.SDK_CONFIG).toString());
        // The merged view still shows y from the defaults next to the new x.
        assertEquals("{\"x\":2,\"y\":1}", manager.getConfig().getStore("o", null).asString());

        // The queued update reaches the SDK scope and storage only once the looper runs.
        manager.queuePartialUpdate(new JSONObject("{q:'queued'}"));
        idle();
        assertEquals("queued", saved.get(ConfigScope.SDK_CONFIG).getString("q"));
        assertEquals("queued", manager.getConfig().getString("q", null));
    }

    @Test
    public void scopeMessageStoresItsAssetAndUpdateMessageRequestsIt() throws Exception {
        ConfigManager manager = start("{a:'def'}", null, null, null);
        // A scope message is stored as the asset of the same name, and that asset update loads it
        // into the scope, so "a" now reads "user".
        subscribers.get("user_config").onMessage("user_config", new JSONObject("{a:'user'}"));
        assertEquals("{\"a\":\"user\"}", new String(assets.get("user_config")));
        assertEquals("user", manager.getConfig().getString("a", null));
        // Only the scope named in the message gets an asset.
        assertFalse(assets.containsKey("default_config"));
        // An update signal with no stored asset leaves the app scope empty.
        assetListeners.get("app_config").onAssetUpdated("app_config");
        assertEquals(0, scope(manager, ConfigScope.APP_CONFIG).length());

        // An update message only asks the assets manager for "app_config"; it does not change any
        // scope itself.
        subscribers.get("update_app_config").onMessage("update_app_config", new JSONObject());
        assertEquals(Collections.singletonList("app_config"), requested);
    }

    @Test
    public void updateScopeRemovesSdkObjectsThatOnlyTheReplacedScopeHeld() throws Exception {
        ConfigManager manager = start("{p:{z:1}}", "{o:{x:1}, p:{y:1}, s:1}", "{o:{x:2}, p:{y:2}, s:2}", null);
        manager.updateScope(ConfigScope.APP_CONFIG, new JSONObject("{ttl:5}"));
        // Replacing APP_CONFIG drops "o" from the SDK scope, because only the old app scope had an
        // "o" beneath it. "p" stays because the defaults also hold it, and "s" stays because it is
        // not an object.
        assertEquals("{\"p\":{\"y\":2},\"s\":2}", scope(manager, ConfigScope.SDK_CONFIG).toString());
        // A scope's "ttl" shows up in the merged config as "ttl_" plus the scope's name, here
        // ttl_app_config with the value 5.
        assertEquals(Integer.valueOf(5), manager.getConfig().getInt("ttl_app_config", null));
        assertNull(manager.getConfig().getStore("o", null));
        // This change is announced with a null patch.
        assertNull(patches.get(patches.size() - 1));
    }

    @Test
    public void forceFlushSavesTheSdkScopeAndHasAppConfigFollowsTheAppScope() throws Exception {
        ConfigManager manager = start("{}", "{}", "{s:1}", null);
        // An empty app scope counts as having no app config.
        assertFalse(manager.hasAppConfig());
        idle();
        saved.clear();
        // Unlike the normal flush, this writes at once, with no idle, and saves only the SDK
        // scope.
        manager.scheduleForceFlush();
        assertEquals("{sdk_config={\"s\":1}}", saved.toString());

        manager.updateScope(ConfigScope.APP_CONFIG, new JSONObject("{a:1}"));
        assertTrue(manager.hasAppConfig());
    }
}
