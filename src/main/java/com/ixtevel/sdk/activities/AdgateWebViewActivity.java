package com.ixtevel.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtevel.resources.ResourceIds;
import com.ixtevel.sdk.web.OfferWallManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The offer wall's screen: shows the WebView that OfferWallManager preloaded. While it is shown,
 * instance is set and a new load is refused; closing it calls the listener that showOfferWall set.
 */
public class AdgateWebViewActivity extends Activity {
    public static AdgateWebViewActivity instance;
    public static final AtomicReference<OfferWallManager.OnCloseListener> closeListener = new AtomicReference<>();

    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.adgate_activity_web_view);
        instance = this;
        container = (ViewGroup) findViewById(ResourceIds.ViewIds.web_view_fragment_container);

        WebView webView = OfferWallManager.webView;
        // A timeout may have destroyed the WebView after showOfferWall started this screen.
        if (webView == null) {
            finish();
            return;
        }
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDestroy() {
        // The preloaded WebView outlives this screen, so it is detached from it.
        container.removeAllViews();
        instance = null;
        OfferWallManager.OnCloseListener listener = closeListener.getAndSet(null);
        if (listener != null) {
            listener.onClose();
        }
        super.onDestroy();
    }
}
