/*
 * Drives OfferWallManager's load-and-show cycle under Robolectric. loadOfferWall builds a WebView
 * kept in the static OfferWallManager.webView and reports either success or a failure message. The
 * test plays the page's part by handing URL fragments and errors straight to that view's
 * WebViewClient, and advances the main looper to reach the five-minute timeout. showOfferWall
 * starts AdgateWebViewActivity, which shows that same view and calls the close listener when it
 * goes away.
 */
package com.ixtevel.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtevel.resources.ResourceIds;
import com.ixtevel.sdk.activities.AdgateWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferWallManagerTest {
    private static final Duration FIVE_MINUTES = Duration.ofMinutes(5);
    private final List<String> events = new ArrayList<>();
    private final OfferWallManager manager = OfferWallManager.getInstance();
    private Activity host;

    @Before
    public void setUp() {
        // These statics outlive a test, so a view, activity or listener left over from an earlier
        // test would change what load and show do.
        OfferWallManager.webView = null;
        AdgateWebViewActivity.instance = null;
        AdgateWebViewActivity.closeListener.set(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        manager.setDebugMode(false);
    }

    private WebViewClient load(String appId) {
        // Success adds "success" and a failure adds its message, so events lists the outcomes in
        // the order they were reported.
        manager.loadOfferWall(host, appId, "user1", null, () -> events.add("success"), events::add);
        return shadowOf(OfferWallManager.webView).getWebViewClient();
    }

    private void report(WebViewClient client, String fragment) {
        // Sends the page URL as a history update; the page state is read from the part after "#".
        client.doUpdateVisitedHistory(OfferWallManager.webView, "https://wall.adgaterewards.com/app1/user1" + fragment, false);
    }

    /** A request for the wall page itself, or for one of its images or scripts. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, so it answers only boolean queries such as
        // whether the request is for the main frame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    private void idle(Duration duration) {
        // Runs the main-looper tasks that fall due within the duration, which is how the timeout
        // is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void loadPreloadsTheWallAndItsPageReportsSuccess() {
        load("first");
        WebView first = OfferWallManager.webView;
        WebViewClient client = load("app1");

        // A second load destroys the view from the first load before it builds the new one.
        assertTrue(shadowOf(first).wasDestroyCalled());
        // The wall URL is the base, then app id and user id as path segments, then the query
        // starting with android_id.
        assertTrue(shadowOf(OfferWallManager.webView).getLastLoadedUrl().startsWith("https://wall.adgaterewards.com/app1/user1?android_id="));
        report(client, "#loaded=true&hasOffers=true");
        assertEquals(List.of("success"), events);
    }

    @Test
    public void fragmentGivesSuccessLoadingErrorOrNoOffers() {
        WebViewClient client = load("app1");
        report(client, "#LOADED=TRUE&hasOffers=True");
        report(client, "#loaded=false&hasOffers=true");
        report(client, "#loaded=true");
        report(client, "#loaded=true&hasoffers=true");
        report(client, "#hasOffers=true&loaded=true=1");
        report(client, "#flag&loaded=&loaded=true&hasOffers=true");
        report(client, "#");
        report(client, "#a#loaded=true&hasOffers=true");

        // Eight reports give six outcomes. Uppercase "LOADED=TRUE" still succeeds; loaded=false
        // gives "Loading error"; a missing hasOffers or the lowercase "hasoffers" gives "No
        // offers"; "true=1" is not "true"; a bare "flag" is ignored and the later of two loaded
        // keys counts. A lone "#" and a fragment with two "#" report nothing.
        assertEquals(List.of("success", "Loading error", "No offers", "No offers", "Loading error", "success"), events);
    }

    @Test
    public void aFragmentWithTwoHashesReportsNothingButStopsTheTimeout() {
        // Two "#" report nothing, yet the timeout is still cancelled: after five minutes no event
        // has arrived and the view is kept.
        report(load("app1"), "#a#b");
        idle(FIVE_MINUTES);

        assertTrue(events.isEmpty());
        assertNotNull(OfferWallManager.webView);
    }

    @Test
    public void withoutAReportTheLoadTimesOutAfterFiveMinutesAndDropsTheWall() {
        // A URL with no fragment is not a report, so the timeout stays armed.
        report(load("app1"), "?page=2");
        // One millisecond short of five minutes nothing has fired; the final millisecond brings
        // "Timeout" and clears the static view.
        idle(FIVE_MINUTES.minusMillis(1));
        assertTrue(events.isEmpty());

        idle(Duration.ofMillis(1));
        assertEquals(List.of("Timeout"), events);
        assertNull(OfferWallManager.webView);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void webViewAndHttpErrorsOfThePageReportAndStopTheTimeout() {
        WebViewClient client = load("app1");
        WebView view = OfferWallManager.webView;
        // The old-style error callback reports with its code and description. The request-based
        // callbacks report only for main-frame requests, so the two sub-resource calls add
        // nothing. Errors also cancel the timeout.
        client.onReceivedError(view, -2, "net down", "https://wall.adgaterewards.com/");
        client.onReceivedError(view, request(false), null);
        client.onReceivedHttpError(view, request(false), null);
        client.onReceivedError(view, request(true), null);
        client.onReceivedHttpError(view, request(true), null);
        idle(FIVE_MINUTES);

        assertEquals(List.of("Webview error. Error code: -2; description:net down", "Webview error", "Http error"), events);
        // Unlike a timeout, errors leave the loaded view in place.
        assertSame(view, OfferWallManager.webView);
    }

    @Test
    public void showOpensTheWallRefusesLoadsAndClosingCallsTheListenerOnce() {
        load("app1");
        List<String> closed = new ArrayList<>();
        manager.showOfferWall(host, () -> closed.add("closed"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The activity is built from the intent that show captured, as the system would start it.
        ActivityController<AdgateWebViewActivity> screen = Robolectric.buildActivity(AdgateWebViewActivity.class, intent).setup();
        ViewGroup container = screen.get().findViewById(ResourceIds.ViewIds.web_view_fragment_container);
        // The screen displays the preloaded view itself, as the first child of its container.
        assertSame(OfferWallManager.webView, container.getChildAt(0));
        assertSame(screen.get(), AdgateWebViewActivity.instance);

        WebView shown = OfferWallManager.webView;
        // While the wall is on screen, a load is refused with "Offerwall is already shown" and the
        // view on screen stays.
        manager.loadOfferWall(host, "app2", "user2", null, () -> events.add("success"), events::add);
        assertEquals(List.of("Offerwall is already shown"), events);
        assertSame(shown, OfferWallManager.webView);

        // Destroying the screen clears instance and detaches the view from its container.
        screen.get().finish();
        screen.pause().stop().destroy();
        assertNull(AdgateWebViewActivity.instance);
        assertNull(shown.getParent());
        // A second screen built from the same intent and then destroyed adds nothing, so the close
        // listener fires once.
        Robolectric.buildActivity(AdgateWebViewActivity.class, intent).setup().destroy();
        assertEquals(List.of("closed"), closed);
    }

    @Test
    public void showWithNothingLoadedOnlyLogsAnError() {
        // Debug mode has to be on for the error to reach logcat.
        manager.setDebugMode(true);
        manager.showOfferWall(host, () -> events.add("closed"));

        assertNull(shadowOf(host).getNextStartedActivity());
        // A show with nothing loaded leaves no close listener behind.
        assertNull(AdgateWebViewActivity.closeListener.get());
        assertTrue(ShadowLog.getLogsForTag("IxteVel").stream().anyMatch(l -> l.msg.equals("Offer wall has not been loaded")));
    }
}
