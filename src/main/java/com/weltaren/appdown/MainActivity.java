/*
 * Decides at launch whether the privacy agreement still has to be accepted, using the "ACCEPTED"
 * flag in the default shared preferences. If it has not been accepted, the agreement dialog opens;
 * otherwise the app's page loads straight into the WebView. The static instance and the public
 * setting, pb and setupWeb members are open to other classes.
 */
package com.weltaren.appdown;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The launcher: asks for the privacy agreement once, then shows the app's page.
 */
public class MainActivity extends Activity {
    /**
     * Set on every onCreate, so it points at the latest activity created.
     */
    public static MainActivity instance;

    public SharedPreferences setting;
    public ProgressBar pb;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        setting = PreferenceManager.getDefaultSharedPreferences(this);
        pb = (ProgressBar) findViewById(R.id.pb);
        webView = (WebView) findViewById(R.id.webView);
        // A missing flag reads as false, so a first launch always shows the dialog, and only the
        // accepted branch shows the progress bar here.
        if (setting.getBoolean("ACCEPTED", false)) {
            pb.setVisibility(View.VISIBLE);
            setupWeb();
        } else {
            new AgreementDialogFragment().show(getFragmentManager(), "agreement");
        }
    }

    /** Loads the app's page; the progress view hides once the page has finished loading. */
    public void setupWeb() {
        webView.getSettings().setJavaScriptEnabled(true);
        // onPageFinished is the only place that hides the progress bar, so this client has to be
        // set before loadUrl runs.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pb.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getString(R.string.app_url));
    }
}
