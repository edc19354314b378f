/*
 * Writes the built-in default scope. It builds URL and download settings objects, embeds their key
 * JSON in a default-config object with a ttl of 60, installs it with setScope (which also
 * schedules a save) and re-merges. This runs when storage is unavailable or when restore fails.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.net.DownloadConfig;

import org.json.JSONException;
import org.json.JSONObject;

final class PopulateDefaultsTask implements Runnable {
    private ConfigManager config;

    PopulateDefaultsTask(ConfigManager config) {
        this.config = config;
    }

    @Override
    public final void run() {
        // Cleared first so that PartialUpdateTask stops deferring to the initial load.
        config.updateTask = null;
        config.getScheduler().assertOnMainThread();

        config.log.info("populate default(init) config");

        try {
            UrlConfig urls = new UrlConfig(null);
            urls.setUrl(ConfigManager.baseUrl);
            urls.setUrlInfo(UrlConfig.UrlInfo.System);
            urls.setUrlInfo(UrlConfig.UrlInfo.DeviceIds);
            urls.setUrlInfo(UrlConfig.UrlInfo.User);
            urls.setUrlInfo(UrlConfig.UrlInfo.App);

            DownloadConfig download = new DownloadConfig(null);
            download.setRatio(2.0);
            download.setRate(10.0);
            download.setOffset(-1);
            download.setRetries(30);
            download.setChunkSize(10);

            // The resulting shape is {"ttl_default_config": 60, "urls": {"default_config": urls
            // key}, "download": download key}; it parses only if both getKey results are JSON
            // text.
            JSONObject jsonToAttach = new JSONObject("{\""
                    + ConfigScope.DEFAULT_CONFIG.getTtlKey()
                    + "\" : 60, \"urls\" : {" +
                    "               \""
                    + ConfigScope.DEFAULT_CONFIG.toString()
                    + "\" : "
                    + urls.getKey()
                    + "}, \"download\" : "
                    + download.getKey()
                    + "}");

            config.setScope(ConfigScope.DEFAULT_CONFIG, jsonToAttach);

            config.log.debug("initial config", config.scopes[ConfigScope.DEFAULT_CONFIG.getPriority()]);

            config.mergeScopes();
        } catch (JSONException ex) {
            config.log.report(ex);
        }
    }
}
