/*
 * Wires ConfigManager to three in-memory implementations of its interfaces: a storage keyed by
 * scope, a bus keyed by message type, and an asset map that notifies its listeners. main registers
 * a listener that prints each patch, then makes three changes: a put through getConfig(), an
 * app_config message and an update_user_config message. After each change it idles the main looper
 * so posted work runs, and prints what arrives. A second ConfigManager then shares only the
 * storage, showing what the first one saved.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.config.ObservableConfig;
import com.obrorio.android.events.MessageListener;
import com.obrorio.android.message.Messaging.MessageBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layered configuration as a caller uses it: in-memory storage, message bus and assets are
 * handed to ConfigManager, which runs on the main looper. Prints the merged config, then what the
 * listener, the storage and the assets receive after a change through getConfig(), a scope message
 * and an update_* message.
 */
public class ConfigExample {
    /** Keeps saved scopes in memory; it is available once it holds something to restore. */
    static class MemoryStorage implements ConfigManager.ConfigStorage {
        /**
         * Holds each scope as JSON text, so each loadScope parses a new JSONObject and callers
         * never share the saved instance.
         */
        final Map<ConfigScope, String> saved = new HashMap<>();

        @Override
        public JSONObject loadScope(ConfigScope scope) throws JSONException {
            // Returns null for a scope that was never saved.
            return saved.containsKey(scope) ? new JSONObject(saved.get(scope)) : null;
        }

        @Override
        public void saveScope(ConfigScope scope, JSONObject json) {
            saved.put(scope, json.toString());
            System.out.println("storage saved " + scope + ": " + json);
        }

        @Override
        public boolean isAvailable() {
            // Reports false until the first saveScope, so a manager built on a fresh storage finds
            // nothing to restore.
            return !saved.isEmpty();
        }
    }

    /** Hands each message to the listeners subscribed to its type. */
    static class MemoryBus implements MessageBus {
        final Map<String, List<MessageListener>> listeners = new HashMap<>();

        @Override
        public void subscribe(String messageType, MessageListener listener) {
            // Repeated subscribes add the same listener again, and it is then called once per
            // subscription.
            listeners.computeIfAbsent(messageType, k -> new ArrayList<>()).add(listener);
        }

        void send(String type, JSONObject body) {
            System.out.println("bus sends " + type + " " + body);
            // A type with no subscribers falls back to an empty list, so send prints the message
            // and delivers it nowhere.
            for (MessageListener listener : listeners.getOrDefault(type, new ArrayList<>())) {
                // Listeners run synchronously on the thread that calls send, in the order they
                // subscribed.
                listener.onMessage(type, body);
            }
        }
    }

    /** Keeps assets in memory and tells their listeners when one is stored. */
    static class MemoryAssets implements AssetsManager {
        final Map<String, byte[]> assets = new HashMap<>();
        final Map<String, List<AssetsListener>> listeners = new HashMap<>();

        @Override
        public void addListener(String assetName, AssetsListener listener) {
            listeners.computeIfAbsent(assetName, k -> new ArrayList<>()).add(listener);
        }

        @Override
        public byte[] getAsset(String assetName) {
            return assets.get(assetName);
        }

        @Override
        public void store(String assetName, byte[] data) {
            // new String(data) decodes with the platform default charset, for printing only.
            System.out.println("assets stored " + assetName + ": " + new String(data));
            assets.put(assetName, data);
            // The asset is put in the map before listeners are called, so a listener that calls
            // getAsset sees the new bytes.
            for (AssetsListener listener : listeners.getOrDefault(assetName, new ArrayList<>())) {
                listener.onAssetUpdated(assetName);
            }
        }

        @Override
        public void requestUpdate(String assetName) {
            // Only prints; no store follows, so asset listeners hear nothing from a request.
            System.out.println("assets asked to update " + assetName);
        }
    }

    /**
     * Runs every task waiting on the main looper. Each step below calls it so that work posted to
     * the main looper is done before anything is printed.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void main(String[] args) throws Exception {
        MemoryStorage storage = new MemoryStorage();
        MemoryBus bus = new MemoryBus();
        ConfigManager manager = new ConfigManager(bus, new MemoryAssets(), storage);
        manager.addListener((ObservableConfig config, JSONObject patch, JSONObject sdkPatch) ->
                System.out.println("listener: patch " + patch + ", sdk patch " + sdkPatch
                        + ", greeting " + config.getString("greeting", null)));
        idle();
        System.out.println("merged config: " + manager.getConfig().toJsonString());

        System.out.println("-- change greeting through getConfig()");
        manager.getConfig().putString("greeting", "hello");
        idle();

        System.out.println("-- scope message app_config");
        bus.send("app_config", new JSONObject("{\"greeting\": \"from app\", \"theme\": \"dark\"}"));
        idle();
        System.out.println("merged config: " + manager.getConfig().toJsonString());
        System.out.println("hasAppConfig: " + manager.hasAppConfig());

        System.out.println("-- update message update_user_config");
        bus.send("update_user_config", new JSONObject());
        idle();

        System.out.println("-- a second start restores from the storage");
        // Only the storage is reused, so whatever saveScope kept during the run above is what
        // loadScope hands back to this manager. No idle precedes the print.
        ConfigManager restored = new ConfigManager(new MemoryBus(), new MemoryAssets(), storage);
        System.out.println("merged config: " + restored.getConfig().toJsonString());
    }
}
