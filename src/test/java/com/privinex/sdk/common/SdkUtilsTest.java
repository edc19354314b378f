/*
 * Checks SdkUtils date formatting, stream reading, network detection and its bundled bitmaps under
 * Robolectric. Robolectric's shadow connectivity service is set up to report different network
 * states.
 */
package com.privinex.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    /**
     * IN parses a timestamp with a numeric zone offset. OUT prints a 12-hour hour with no marker,
     * so formatDateWithAmPm appends AM or PM itself.
     */
    private static final String IN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String OUT = "MM/dd/yyyy hh:mm:ss";

    @Test
    public void formatDateWithAmPmTakesTheHalfOfDayFromThe24HourTime() {
        // Hour 13 prints as 01 with PM.
        assertEquals("12/16/2026 01:05:00PM", SdkUtils.formatDateWithAmPm("2026-12-16T13:05:00-0500", IN, OUT));
        // Hour 0 prints as 12 with AM, and in the next line noon prints as 12 with PM.
        assertEquals("12/16/2026 12:30:00AM", SdkUtils.formatDateWithAmPm("2026-12-16T00:30:00-0500", IN, OUT));
        assertEquals("12/16/2026 12:00:00PM", SdkUtils.formatDateWithAmPm("2026-12-16T12:00:00-0500", IN, OUT));
        // Text that does not match IN comes back unchanged.
        assertEquals("16.12.2026 13:05", SdkUtils.formatDateWithAmPm("16.12.2026 13:05", IN, OUT));
    }

    @Test
    public void formatDateUsesEnglishNamesInAnyLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is swapped to French and restored in finally, so a failure cannot
        // leak the locale into later tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            // 43200000 ms is 12 hours after the epoch, midday UTC on the first day, so the day
            // shown stays the same across most time zones.
            assertEquals("Thu Jan 01 1970", SdkUtils.formatDate("EEE MMM dd yyyy", new Date(43200000L)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void readStreamToStringJoinsTheLines() {
        // Both \n and \r\n are dropped with no separator put between the lines, and the trailing
        // newline adds nothing.
        assertEquals("onetwothree", SdkUtils.readStreamToString(new ByteArrayInputStream("one\ntwo\r\nthree\n".getBytes())));
    }

    @Test
    public void onlyAConnectedNetworkCounts() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SdkUtils.isNetworkConnected(null));
        // The default shadow active network counts as connected.
        assertTrue(SdkUtils.isNetworkConnected(context));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network that is only connecting does not count, and no active network at all
        // does not count either.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(SdkUtils.isNetworkConnected(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(SdkUtils.isNetworkConnected(context));
    }

    @Test
    public void theThreeImagesDecode() {
        Bitmap one = SdkUtils.getBitmapOne();
        assertEquals(90, one.getWidth());
        assertEquals(33, SdkUtils.getBitmapTwo().getWidth());
        assertEquals(33, SdkUtils.getBitmapThree().getHeight());
    }
}
