/*
 * Wraps a ConfigStore holding a URL string under url and a list of info keys under url_info, and
 * turns those keys into UrlInfo constants. The decoded array is cached in urlInfos, and every
 * method that changes url_info clears it, so the next getUrlInfos call decodes again.
 */
package com.obrorio.android.config;

import com.obrorio.android.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlConfig extends ConfigNode {
    /**
     * Cache of decoded url_info entries; null means it must be rebuilt.
     */
    private UrlInfo[] urlInfos;

    /**
     * Each constant pairs with the key string stored in url_info.
     */
    public static enum UrlInfo {
        App("app"),
        Base("base"),
        Completions("completions"),
        CustomParams("custom_params"),
        DeviceIds("device_ids"),
        Display("display"),
        ExtendedApi("extended_api"),
        System("system"),
        Localization("localization"),
        Timestamp("timestamp"),
        User("user"),
        Video("video"),
        SdkVersion("sdkver"),
        UserAgent("ua"),
        Os("os"),
        OsVersion("os_version"),
        AppVersion("appver"),
        AppId("app_id"),
        Sid("sid");
        /**
         * Key-to-constant index, built on the first fromKey call; fromKey is synchronized so the
         * lazy build is not interleaved.
         */
        private static HashMap<String, UrlInfo> byKey;

        String key;

        private UrlInfo(String key) {
            this.key = key;
        }

        /**
         * Returns null for an unknown key, after a debug log line, so callers must handle null.
         */
        public static synchronized UrlInfo fromKey(String key) {
            if (byKey == null) {
                byKey = new HashMap<String, UrlInfo>();

                for (UrlInfo v : values()) {
                    byKey.put(v.key, v);
                }
            }

            UrlInfo result = byKey.get(key);

            if (result == null) {
                ErrorReporter.getInstance().forOwner(App)
                        .debug("Unable to resolve " + key + " to UrlInfo");
            }

            return result;
        }
    }

    /**
     * Returns a new defaults object on each call, with url and url_info as empty objects; a
     * JSONException is rethrown unchecked.
     */
    @Override
    public final JSONObject toJson() {
        return buildDefaults();
    }

    private static JSONObject buildDefaults() {
        JSONObject defaults = new JSONObject();

        try {
            defaults.put("url", new JSONObject());
            defaults.put("url_info", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return defaults;
    }

    public UrlConfig(ConfigStore store) {
        super(store);
    }

    public final void setUrl(String url) {
        strategy.putString("url", url);
    }

    /**
     * Appends info's key to url_info and drops the cache.
     */
    public final void setUrlInfo(UrlInfo info) {
        urlInfos = null;
        strategy.addToArray("url_info", info.key);

    }

    /**
     * Copies url and the url_info array from other, replacing this config's list; other is only
     * read.
     */
    public final void copyFrom(UrlConfig other) {
        setUrl(other.getUrl());

        String[] values = (String[]) other.strategy
                .getArray("url_info", new String[0],
                        String.class);

        strategy.putArray("url_info", values);
        urlInfos = null;
    }

    public final String getUrl() {
        return strategy.getString("url", "");
    }

    /**
     * Decodes url_info once and caches the result; unknown keys are dropped, and a missing
     * url_info gives an empty array. The cached array itself is returned on each call.
     */
    public final UrlInfo[] getUrlInfos() {
        if (urlInfos == null) {
            ArrayList<UrlInfo> infos = new ArrayList<UrlInfo>();
            if (strategy.has("url_info")) {
                String[] rawInfos = (String[]) strategy.getArray("url_info",
                        new String[0], String.class);

                for (String rawInfo : rawInfos) {
                    UrlInfo ui = UrlInfo
                            .fromKey(rawInfo);
                    if (ui != null) {
                        infos.add(ui);
                    }
                }
            }

            urlInfos = new UrlInfo[infos.size()];
            infos.toArray(urlInfos);
        }

        return urlInfos;
    }
}
