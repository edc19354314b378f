package com.obrorio.android.assets;

/**
 * Keeps named assets and tells listeners when one changes. The library's caller hands in the
 * implementation.
 */
public interface AssetsManager {
    interface AssetsListener {
        void onAssetUpdated(String assetName);
    }

    void addListener(String assetName, AssetsListener listener);

    byte[] getAsset(String assetName);

    void store(String assetName, byte[] data);

    /**
     * Asks for a fresh copy of the asset; listeners hear when it arrives.
     */
    void requestUpdate(String assetName);
}
