/*
 * Checks that PrefsHelper reads string values from the private preferences file opened here, and
 * that clearPrefs empties that file.
 */
package com.privinex.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    @Test
    public void getPrefGivesTheStringOrEmptyAndClearPrefsEmptiesTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper must use this same file name and mode for the values written here to be the
        // ones it reads.
        SharedPreferences prefs = context.getSharedPreferences("PriviNexSDK", Context.MODE_PRIVATE);
        prefs.edit().putString("name", "Ann").putInt("count", 3).commit();
        assertEquals("Ann", PrefsHelper.getPref(context, "name"));
        // A non-string value reads as an empty string, just like a missing key.
        assertEquals("", PrefsHelper.getPref(context, "count"));
        assertEquals("", PrefsHelper.getPref(context, "missing"));

        PrefsHelper.clearPrefs(context);
        assertEquals("", PrefsHelper.getPref(context, "name"));
        assertEquals(0, prefs.getAll().size());
    }
}
