package com.ixtevel.sdk.network;

/**
 * Called when the offer wall has loaded and has offers.
 */
public interface SuccessCallback {
    void onSuccess();
}
