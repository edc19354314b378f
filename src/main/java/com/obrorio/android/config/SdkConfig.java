/*
 * Gives typed access to sections of an SDK configuration held in the ConfigStore passed to the
 * constructor and reached through the inherited strategy. Each section object is built on first
 * request and cached in a field, so later calls reuse the same instance. Events live under the
 * events child: getEventFlow caches one flow per event name, and the three config collectors walk
 * every event's flows to gather per-flow settings. Static predicates report whether incoming data
 * or an app config carries a given top-level key. On its first call, loadAssets also wires
 * per-scope URL settings and the offers_api group into the assets config.
 */
package com.obrorio.android.config;

import com.obrorio.android.adcolony.ZoneConfig;
import com.obrorio.android.assets.AssetGroup;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.combus.CombusConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.events.EventFlow;
import com.obrorio.android.flow.FlowConfig;
import com.obrorio.android.flow.FlowEventHandler;
import com.obrorio.android.hyprmx.HyprMxConfig;
import com.obrorio.android.localization.LocalizationConfig;
import com.obrorio.android.logging.ErrorReporter;
import com.obrorio.android.rewards.RewardsEventFlow;
import com.obrorio.android.session.ClientSession;
import com.obrorio.android.session.CustomParams;
import com.obrorio.android.session.UserConfig;
import com.obrorio.android.video.VideoManagerConfig;
import com.obrorio.android.webview.ConfigSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public final class SdkConfig extends ConfigNode {
    /**
     * Built once at class load; a JSONException from put is rethrown unchecked.
     */
    private static final JSONObject defaults;

    static {
        defaults = new JSONObject();

        try {
            defaults.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    /**
     * Filled only by getEventFlow and never cleared, so a flow built for a name is reused for the
     * life of this object.
     */
    private HashMap eventCache = new HashMap(); // event name -> EventFlow

    private ConfigSource placement;
    private AssetsConfig assets;
    private DownloadConfig downloadConfig;
    private LocalizationConfig localization;
    private CombusConfig combusConfig;
    private ClientSession appConfig;
    private UserConfig userConfig;
    private CustomParams customParams;

    private ErrorReporter log = ErrorReporter.getInstance().forObject(this);

    public static boolean hasChangedAssets(JSONObject data, JSONObject appCfg) {
        return UserConfig.hasChanges(data, appCfg);
    }

    /**
     * These has* predicates count a key found in either argument, and both arguments must be
     * non-null.
     */
    public static boolean hasCustomParams(JSONObject data, JSONObject appCfg) {
        return data.has("custom_params") || appCfg.has("custom_params");
    }

    public static boolean hasChangedUrls(JSONObject data, JSONObject appCfg) {
        return ClientSession.hasChanges(data, appCfg);
    }

    public static boolean hasCombusConfig(JSONObject data, JSONObject appCfg) {
        return data.has("combus_config") || appCfg.has("combus_config");
    }

    public static boolean hasLocalization(JSONObject data, JSONObject appCfg) {
        return data.has("localization") || appCfg.has("localization");
    }

    /**
     * True if either object has any of assets, urls or offers_api at the top level.
     */
    public static boolean hasAssetsOrUrls(JSONObject data, JSONObject appCfg) {
        return data.has("assets") || data.has("urls")
                || data.has("offers_api") || appCfg.has("assets")
                || appCfg.has("urls") || appCfg.has("offers_api");
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean hasDownload(JSONObject data, JSONObject appCfg) {
        return data.has("download") || appCfg.has("download");
    }

    public static boolean hasEvents(JSONObject data, JSONObject appCfg) {
        return data.has("events") || appCfg.has("events");
    }

    public SdkConfig(ConfigStore store) {
        super(store);
    }

    /**
     * Built from the store on first call; the same instance is returned afterwards.
     */
    public final UserConfig
    getUserConfig() {
        if (userConfig == null) {
            userConfig = new UserConfig(strategy);
        }

        return userConfig;
    }

    public final ClientSession getAppConfig() {
        if (appConfig == null) {
            appConfig = new ClientSession(strategy);
        }

        return appConfig;
    }

    /**
     * Only the first call builds the assets config, so generateUrlConfig matters only then; later
     * calls return the cached object unchanged.
     */
    public final AssetsConfig loadAssets(boolean generateUrlConfig) {
        if (assets == null) {
            assets = new AssetsConfig(strategy.getChild(
                    "assets", "{}"));

            if (generateUrlConfig) {
                // Scopes are visited in the order app, default, user. Each scope with a child
                // under urls gets an asset group named by the scope's string form, holding that
                // URL config and a TTL read from the scope's TTL key, which is null when absent.
                ConfigManager.ConfigScope[] scopes = new ConfigManager.ConfigScope[3];
                scopes[0] = ConfigManager.ConfigScope.APP_CONFIG;
                scopes[1] = ConfigManager.ConfigScope.DEFAULT_CONFIG;
                scopes[2] = ConfigManager.ConfigScope.USER_CONFIG;

                for (ConfigManager.ConfigScope scope : scopes) {
                    ConfigStore store = strategy.getChild("urls", "{}").optChild(scope.toString(), (ConfigStore) null);

                    if (store != null) {
                        UrlConfig urls = new UrlConfig(store);
                        Integer ttl = strategy.getInteger(scope.getTtlKey(), (Integer) null);

                        AssetGroup assetStorePerScope = assets.getGroup(scope.toString());

                        // A missing group is created empty and read back, so the settings land on
                        // the instance held by assets.
                        if (assetStorePerScope == null) {
                            assets.putGroup(scope.toString(),
                                    new AssetGroup(null));
                            assetStorePerScope = assets.getGroup(scope.toString());
                        }

                        assetStorePerScope.setUrlConfig(urls);
                        assetStorePerScope.setTtl(ttl);
                    }
                }

                // The offers_api group needs both urls.offers_api and a top-level offers_api
                // section: the first supplies the URL config, the second its ttl and its download
                // child.
                ConfigStore store = strategy.getChild("urls", "{}").optChild("offers_api", (ConfigStore) null);
                ConfigStore ofs = strategy.optChild("offers_api", (ConfigStore) null);

                if (store != null && ofs != null) {
                    UrlConfig urls = new UrlConfig(store);
                    Integer ttl = ofs.getInteger("ttl", (Integer) null);

                    DownloadConfig dledCfg = new DownloadConfig(ofs.getChild("download", "{}"));

                    AssetGroup assetStorePerScope = assets.getGroup("offers_api");

                    if (assetStorePerScope == null) {
                        assets.putGroup("offers_api", new AssetGroup(null));
                        assetStorePerScope = assets.getGroup("offers_api");
                    }

                    assetStorePerScope.setTtl(ttl);
                    assetStorePerScope.setUrlConfig(urls);
                    assetStorePerScope.setDownloadConfig(dledCfg);
                }
            }
        }

        return assets;
    }

    /**
     * aid is used only on the first call; later calls return the same source whatever aid they
     * pass.
     */
    public final ConfigSource getPlacement(String aid) {
        if (placement == null) {
            placement = new ConfigSource(aid);
        }

        return placement;
    }

    /**
     * Builds the flow from events.<eventName> when none is cached; the name rewards gets a
     * RewardsEventFlow. callback is passed only when the flow is first built.
     */
    public final EventFlow getEventFlow(
            String eventName, FlowEventHandler callback) {
        EventFlow cfg = (EventFlow) eventCache
                .get(eventName);

        if (cfg == null) {
            if (eventName.equals("rewards")) {
                cfg = new RewardsEventFlow(strategy.getChild(
                        "events", "{}").getChild(eventName, "{}"), callback);
            } else {
                cfg = new EventFlow(strategy.getChild(
                        "events", "{}").getChild(eventName, "{}"), callback);
            }
            eventCache.put(eventName, cfg);
        }

        return cfg;
    }

    /**
     * Returns a new map from every key under events to its cached flow, building any missing ones
     * with callback.
     */
    public final HashMap getEventFlows(
            FlowEventHandler callback) {
        Set names = getEventNames();
        HashMap result = new HashMap();

        for (Object name : names) {
            String eventName = (String) name;
            result.put(eventName,
                    getEventFlow(eventName, callback));
        }

        return result;
    }

    /**
     * True only when data has an events value that itself has the key name; a JSONException while
     * reading is logged and yields false.
     */
    public final boolean hasEvent(JSONObject data, String name) {
        try {
            if (data != null && data.has("events")) {
                JSONObject events = (JSONObject) data.get("events");
                return events.has(name);
            }
        } catch (JSONException e) {
            log.d(e.getMessage());
            log.logException(e);
        }

        return false;
    }

    /**
     * Same result as hasEvents: true whenever either object has an events key, whatever the
     * individual events contain.
     */
    public final boolean hasEventChanges(JSONObject data,
                                         JSONObject appConfig) {
        return hasEvents(data, appConfig);
    }

    /**
     * Names are the keys of the events child in the store.
     */
    public final Set getEventNames() {
        return strategy.getChild("events", "{}").keys();
    }

    /**
     * Same test as hasEventChanges.
     */
    public final boolean hasEventUpdates(JSONObject data,
                                         JSONObject appConfig) {
        return hasEvents(data, appConfig);
    }

    /**
     * Same test as hasEventChanges.
     */
    public final boolean hasEventRemovals(JSONObject data,
                                          JSONObject appConfig) {
        return hasEvents(data, appConfig);
    }

    /**
     * Collects the ZoneConfig of every flow in every event, keyed by flow name. When two events
     * have a flow of the same name, the one visited last wins, and HashMap iteration fixes no
     * order. Flows without a config are skipped, and a missing flow config is logged.
     */
    public final Map getAdColonyConfigs(FlowEventHandler callback) {
        Map result = new HashMap();

        HashMap events = getEventFlows(callback);

        for (Iterator eventIterator = events.values().iterator(); eventIterator
                .hasNext(); ) {
            EventFlow configs = (EventFlow) eventIterator.next();

            for (Iterator flowIterator = configs.getFlowNames().iterator(); flowIterator
                    .hasNext(); ) {
                String type = (String) flowIterator.next();

                FlowConfig cfg = configs
                        .getFlowConfig(type);

                if (cfg == null) {
                    log.e("flowConfig was null - getAdColonyConfig");
                    continue;
                }

                ZoneConfig adColonyConfig = cfg
                        .getAdColonyConfig();

                if (adColonyConfig != null) {
                    result.put(type, adColonyConfig);
                }
            }
        }

        return result;
    }

    /**
     * Same walk as getAdColonyConfigs, collecting each flow's HyprMxConfig by flow name.
     */
    public final Map getHyprMxConfigs(
            FlowEventHandler callback) {
        Map result = new HashMap();

        HashMap events = getEventFlows(callback);

        for (Iterator eventIterator = events.values().iterator(); eventIterator
                .hasNext(); ) {
            EventFlow configs = (EventFlow) eventIterator.next();

            for (Iterator flowIterator = configs.getFlowNames().iterator(); flowIterator
                    .hasNext(); ) {
                String type = (String) flowIterator.next();

                FlowConfig cfg = configs
                        .getFlowConfig(type);

                if (cfg == null) {
                    log.e("flowConfig was null - getHyprMXConfig");
                    continue;
                }

                HyprMxConfig hyprMxConfig = cfg
                        .getHyprMxConfig();

                if (hyprMxConfig != null) {
                    result.put(type, hyprMxConfig);
                }
            }
        }

        return result;
    }

    /**
     * Goes one level deeper than the two walks above: for each flow it reads the keys of its
     * subflows child and adds the VideoManagerConfig of each subflow to a set, so flow and subflow
     * names are not kept.
     */
    public final Set getVideoManagerConfig(
            FlowEventHandler callback) {
        Set result = new HashSet();

        HashMap events = getEventFlows(callback);

        for (Iterator eventIterator = events.values().iterator(); eventIterator
                .hasNext(); ) {
            EventFlow configs = (EventFlow) eventIterator.next();

            for (Iterator flowIterator = configs.getFlowNames().iterator(); flowIterator
                    .hasNext(); ) {
                String type = (String) flowIterator.next();

                FlowConfig cfg = configs
                        .getFlowConfig(type);

                if (cfg == null) {
                    log.e("flowConfig was null - getVideoManagerConfig");
                    continue;
                }

                ConfigStore store = cfg.strategy.optChild(
                        "subflows", (ConfigStore) null);

                // A flow without a subflows child contributes nothing.
                Set subflows = store == null ? new HashSet() : store.keys();

                for (Iterator subflowIterator = subflows.iterator(); subflowIterator
                        .hasNext(); ) {
                    String subflow = (String) subflowIterator
                            .next();

                    VideoManagerConfig videoMgrConfig = cfg
                            .getVideoManagerConfig(subflow);

                    if (videoMgrConfig != null) {
                        result.add(videoMgrConfig);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The remaining getters each wrap the child of the same name, built on first call and reused
     * afterwards.
     */
    public final CombusConfig getCombusConfig() {
        if (combusConfig == null) {
            combusConfig = new CombusConfig(strategy.getChild("combus_config", "{}"));
        }

        return combusConfig;
    }

    public final LocalizationConfig getLocalization() {
        if (localization == null) {
            localization = new LocalizationConfig(strategy.getChild("localization", "{}"));
        }

        return localization;
    }

    public final DownloadConfig getDownloadConfig() {
        if (downloadConfig == null) {
            downloadConfig = new DownloadConfig(strategy.getChild("download", "{}"));
        }

        return downloadConfig;
    }

    public final CustomParams getCustomParams() {
        if (customParams == null) {
            customParams = new CustomParams(strategy.getChild("custom_params", "{}"));
        }

        return customParams;
    }
}
