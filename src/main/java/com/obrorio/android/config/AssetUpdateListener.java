/*
 * Passes asset updates on to the config manager. Each listener is bound to one scope, and each
 * update notification becomes an AssetUpdateTask on the manager's main-thread scheduler instead of
 * being processed on the caller's thread.
 */
package com.obrorio.android.config;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.config.ConfigManager.ConfigScope;

final class AssetUpdateListener implements AssetsManager.AssetsListener {
    final ConfigManager configManager;
    final AssetsManager assetManager;
    final ConfigScope scope;

    AssetUpdateListener(ConfigManager configManager, AssetsManager assetManager, ConfigScope scope) {
        this.configManager = configManager;
        this.assetManager = assetManager;
        this.scope = scope;
    }

    @Override
    public final void onAssetUpdated(String assetName) {
        configManager.getScheduler().execute(new AssetUpdateTask(this, assetName));
    }
}
