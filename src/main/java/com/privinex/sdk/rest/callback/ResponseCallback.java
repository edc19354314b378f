package com.privinex.sdk.rest.callback;

/**
 * Receives the outcome of an ApiClient call on the main thread. The status code is 0 when no
 * answer came, and response is then the exception.
 */
public interface ResponseCallback {
    void onSuccess(int httpStatusCode, Object response);

    void onFailure(int httpStatusCode, Object response);
}
