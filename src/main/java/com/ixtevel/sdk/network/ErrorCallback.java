package com.ixtevel.sdk.network;

/**
 * Called with the reason when loading the offer wall fails.
 */
public interface ErrorCallback {
    void onError(String message);
}
