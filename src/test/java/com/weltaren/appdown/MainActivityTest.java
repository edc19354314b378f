/*
 * Robolectric tests of MainActivity's first start. A privacy agreement dialog appears that cannot
 * be dismissed without a choice. Accepting stores an ACCEPTED flag and loads the start page behind
 * a progress bar, refusing finishes the activity, and a stored flag skips the dialog. The last
 * test checks that the manifest routes both points broadcasts to AdxmiPointsReceiver and that its
 * callbacks run. Each activity test begins with start(), so dialogs posted during creation are
 * showing before anything is asserted.
 */
package com.weltaren.appdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import net.adxmi.android.os.EarnPointsOrderList;
import net.adxmi.android.os.PointsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup() drives the activity through create, start and resume, and idling the main looper
        // then runs posted work such as the dialog fragment transaction.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private AlertDialog agreement(MainActivity activity) {
        // Several tests share this check: the latest dialog must be the agreement and must be
        // showing, and its fragment, found by the "agreement" tag, must be non-cancelable.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Agreement", shadowOf(dialog).getTitle().toString());
        assertFalse(((DialogFragment) activity.getFragmentManager().findFragmentByTag("agreement")).isCancelable());
        return dialog;
    }

    @Test
    public void firstStartShowsAgreementThatCannotBeCancelled() {
        AlertDialog dialog = agreement(start());
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.textView)).getText().toString()
                .contains("support@vendor.example"));
        assertEquals("ACCEPT", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("REFUSE", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Because the fragment is non-cancelable, a back press leaves the dialog up.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void acceptStoresFlagShowsProgressAndLoadsPage() {
        MainActivity activity = start();
        agreement(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle again so work posted by the click handler runs before the flag, progress bar and
        // page are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.setting.getBoolean("ACCEPTED", false));
        assertEquals(View.VISIBLE, activity.pb.getVisibility());
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://vendor.example/", page.getLastLoadedUrl());
        // The progress bar stays visible until the WebView client reports the page finished, and
        // then it is hidden.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertEquals(View.GONE, activity.pb.getVisibility());
    }

    @Test
    public void refuseFinishesAndStoresNothing() {
        MainActivity activity = start();
        agreement(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Refusing must leave the key absent entirely, not stored as false.
        assertFalse(activity.setting.contains("ACCEPTED"));
    }

    @Test
    public void startWithAcceptedSkipsAgreement() {
        // commit writes synchronously, so the flag is in the default shared preferences before the
        // activity is created, which is where the activity is expected to read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ACCEPTED", true).commit();
        MainActivity activity = start();
        // No dialog was ever shown, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://vendor.example/", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void pointsBroadcastsReachTheRegisteredReceiver() {
        final List<String> calls = new ArrayList<>();
        for (String action : new String[] { PointsReceiver.ACTION_VIEW_POINTS, PointsReceiver.ACTION_EARN_POINTS }) {
            Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The intent is limited to this package, and for each action the manifest must resolve
            // it with AdxmiPointsReceiver as the first match.
            assertEquals(AdxmiPointsReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
            // The anonymous subclass calls super first, so the real callbacks still run, and then
            // records which callback onReceive dispatched for the action.
            new AdxmiPointsReceiver() {
                @Override
                protected void onViewPoints(Context context) {
                    super.onViewPoints(context);
                    calls.add("view");
                }

                @Override
                protected void onEarnPoints(Context context, EarnPointsOrderList data) {
                    super.onEarnPoints(context, data);
                    calls.add("earn");
                }
            }.onReceive(RuntimeEnvironment.getApplication(), intent);
        }
        // The order follows the loop: the view action first, then earn.
        assertEquals(List.of("view", "earn"), calls);
    }
}
