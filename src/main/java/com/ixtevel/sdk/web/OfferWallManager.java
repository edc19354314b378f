/*
 * Prepares and shows a web-based offer wall held in a single process-wide WebView. loadOfferWall
 * builds the wall URL with UrlBuilder, then creates and configures a new WebView, loads the URL
 * and starts a five-minute timeout. The WebViewClient reports the result to the caller's
 * callbacks, mainly by reading loaded and hasOffers flags from the URL fragment. showOfferWall
 * then opens AdgateWebViewActivity after storing the close listener, so it only works after a
 * load. The pageLoaded flag is shared between the client callbacks and the timeout; getInstance
 * creates the single instance lazily.
 */
package com.ixtevel.sdk.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtevel.sdk.activities.AdgateWebViewActivity;
import com.ixtevel.sdk.logging.Logger;
import com.ixtevel.sdk.network.ErrorCallback;
import com.ixtevel.sdk.network.SuccessCallback;

import java.util.HashMap;

public class OfferWallManager {
    /**
     * Null until loadOfferWall runs, and null again after the timeout destroys the view;
     * showOfferWall refuses to start while it is null.
     */
    public static WebView webView;
    private static OfferWallManager instance;
    /**
     * Cleared right after each loadUrl and set by any client callback that reaches an outcome; the
     * timeout reports an error only while it is still false.
     */
    private boolean pageLoaded = false;
    private boolean debugMode = false;

    private OfferWallManager() {
    }

    /**
     * Creates the single instance on first call; pageLoaded and debugMode live on that instance.
     */
    public static OfferWallManager getInstance() {
        if (instance == null) {
            instance = new OfferWallManager();
        }

        return instance;
    }

    /**
     * Checks only that a WebView exists, not that its page finished loading or succeeded.
     */
    public void showOfferWall(Context context, OnCloseListener onClose) {
        if (webView == null) {
            Logger.logError("Offer wall has not been loaded");
            return;
        }

        // The listener is stored before startActivity, so it is already set when the activity is
        // asked to start.
        AdgateWebViewActivity.closeListener.set(onClose);
        Intent intent = new Intent(context, AdgateWebViewActivity.class);
        context.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public void loadOfferWall(final Context context, String appId, String userId, HashMap<String, String> subIds, final SuccessCallback successCallback, final ErrorCallback errorCallback) {
        // A load would destroy and replace the static WebView, so it is refused while the wall
        // activity instance exists.
        if (AdgateWebViewActivity.instance != null) {
            errorCallback.onError("Offerwall is already shown");
            return;
        }

        // Any earlier view is destroyed first, so this class holds at most one wall WebView.
        if (OfferWallManager.webView != null) {
            OfferWallManager.webView.destroy();
            OfferWallManager.webView = null;
        }

        UrlBuilder urlBuilder = new UrlBuilder();
        String url = urlBuilder.buildUrl(appId, userId, subIds, context);
        Logger.logDebug("Offerwall url: " + url);

        // http.agent is the system property holding the default HTTP user agent; if it is null,
        // setUserAgentString falls back to the WebView's own default.
        String userAgent = System.getProperty("http.agent");

        Log.d("IxteVel", "User agent: " + userAgent);

        OfferWallManager.webView = new WebView(context);
        // Cache and history are wiped so the wall is fetched fresh and no older page is left to
        // navigate back to.
        OfferWallManager.webView.clearCache(true);
        OfferWallManager.webView.clearHistory();
        OfferWallManager.webView.getSettings().setJavaScriptEnabled(true);
        OfferWallManager.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        OfferWallManager.webView.getSettings().setDomStorageEnabled(true);
        OfferWallManager.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        OfferWallManager.webView.getSettings().setUserAgentString(userAgent);
        OfferWallManager.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Below API 19 this handler stops here, and onPageFinished reports success
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // use onPageFinished instead
                    return;
                // Any '#' marks the page as answered, even when the split below does not give
                // exactly two parts and no callback follows. For example,
                // '#loaded=true&hasOffers=true' calls onSuccess, '#loaded=false&hasOffers=true'
                // reports 'Loading error', and a fragment without hasOffers=true reports 'No
                // offers'.
                if (url.contains("#")) {
                    pageLoaded = true;
                    String[] parts = url.split("#");
                    if (parts.length != 2) {
                        return;
                    }

                    String[] params = parts[1].split("&");
                    boolean loaded = false;
                    boolean hasOffers = false;
                    for (String param : params) {
                        // Pieces that do not split into exactly two parts, such as 'loaded' or
                        // 'a=b=c', are skipped.
                        String[] valuePair = param.split("=");
                        if(valuePair.length != 2) {
                            continue;
                        }
                        // The loaded key matches in any case, but hasOffers must match exactly;
                        // the values match 'true' in any case.
                        if ("loaded".equalsIgnoreCase(valuePair[0])) {
                            loaded = "true".equalsIgnoreCase(valuePair[1]);
                        }
                        if ("hasOffers".equals(valuePair[0])) {
                            hasOffers = "true".equalsIgnoreCase(valuePair[1]);
                        }
                    }

                    if (hasOffers && loaded) {
                        successCallback.onSuccess();
                    } else {
                        errorCallback.onError(hasOffers ? "Loading error" : "No offers");
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Below API 19, any finished page counts as success, with no check of the
                // fragment.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    pageLoaded = true;
                    successCallback.onSuccess();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String message = "Webview error. Error code: " + errorCode + "; description:" + description;
                Logger.logError(message);
                errorCallback.onError(message);
                pageLoaded = true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the wall page itself decides the load; a failing image or script does not.
                if (!request.isForMainFrame()) {
                    return;
                }
                String message = "Webview error";
                Logger.logError(message);
                errorCallback.onError(message);
                pageLoaded = true;
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Uses the same main-frame filter: an HTTP error status on a subresource is
                // ignored, while one on the page itself fails the load.
                if (!request.isForMainFrame()) {
                    return;
                }
                String message = "Http error";
                Logger.logError(message);
                errorCallback.onError(message);
                pageLoaded = true;
            }
        });


        OfferWallManager.webView.loadUrl(url);
        // Reset here because an earlier load may have left it true; WebView callbacks arrive
        // later, not from inside loadUrl.
        pageLoaded = false;

        // new Handler() binds to the calling thread's Looper, so this method needs a Looper
        // thread. The delay is 5 * 60 * 1000 = 300000 ms, which is five minutes. A later load
        // replaces the WebView, and this timer then leaves the timeout to that load's own timer.
        final WebView loadingView = OfferWallManager.webView;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!pageLoaded && OfferWallManager.webView == loadingView) {
                    errorCallback.onError("Timeout");

                    // Once the view is destroyed, showOfferWall refuses to open until a new load
                    // succeeds in creating one.
                    if (OfferWallManager.webView != null) {
                        OfferWallManager.webView.destroy();
                        OfferWallManager.webView = null;
                    }
                }
            }
        }, 5 * 60 * 1000);
    }

    /**
     * Enable webview debug mode.
     * USE ONLY IN DEVELOPMENT MODE! You must not use this mode in release version!
     * @param enable whether webview debugging is enabled
     */
    public void setDebugMode(boolean enable){
        // The flag only feeds getDebugMode; below API 19, only the flag and the warning change.
        debugMode = enable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(enable);
        }
        // The warning is logged on every call, including when debugging is being turned off.
        Logger.logWarning("Make sure you disable debug mode before publishing your app!");
    }

    public boolean getDebugMode(){
        return debugMode;
    }


    public interface OnErrorListener {
        void onError();
    }

    /**
     * Passed to showOfferWall and stored in AdgateWebViewActivity.closeListener before the
     * activity starts.
     */
    public interface OnCloseListener {
        void onClose();
    }

    public interface OnReadyListener {
        void onReady();
    }
}
