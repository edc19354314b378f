/*
 * Runs on the scheduler after an asset update. It reads the stored asset named after the
 * listener's scope, parses it as a JSON object and replaces that scope through
 * ConfigManager.updateScope, which also re-merges the config.
 */
package com.obrorio.android.config;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetUpdateTask implements Runnable {
    private AssetUpdateListener listener;
    private String assetName;

    AssetUpdateTask(AssetUpdateListener listener, String assetName) {
        this.listener = listener;
        this.assetName = assetName;
    }

    @Override
    public final void run() {
        // The asset is looked up by the scope's name, not by assetName, which is only logged.
        byte[] assetData = listener.assetManager.getAsset(listener.scope.toString());
        // The bytes are decoded with the platform default charset.
        String dataString = assetData == null ? null : new String(assetData);

        listener.configManager.log.info("asset is updated " + assetName + " " + listener.scope + " " + this);
        listener.configManager.log.debug("data", dataString);

        // Missing or empty data leaves the scope as it is. Invalid JSON is reported and also
        // leaves it as it is.
        if (assetData != null && assetData.length != 0) {
            try {
                JSONObject json = new JSONObject(dataString);
                listener.configManager.updateScope(listener.scope, json);
            }
            catch (JSONException e) {
                listener.configManager.log.report(e);
            }
        }
    }
}
