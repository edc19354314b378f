/*
 * Checks that the SDK's Logger and PermissionHelper do nothing unless OfferWallManager's debug
 * mode is on. With debug mode on, log calls reach logcat under the "IxteVel" tag and are appended
 * to a daily text file on external storage, and the storage permission is requested. The debug
 * flag lives on the manager's singleton, which is why tearDown switches it off after each test.
 */
package com.ixtevel.sdk.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.ixtevel.sdk.web.OfferWallManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void tearDown() {
        // Without this reset, debug mode would stay on for later tests in the same JVM.
        OfferWallManager.getInstance().setDebugMode(false);
    }

    @Test
    public void logsToLogcatAndTheDailyFileOnlyInDebugMode() throws Exception {
        // The name carries today's date as yyyy-MM-dd, built the way the logger is expected to
        // build it; a run that crosses midnight would look at the wrong file.
        File file = new File(Environment.getExternalStorageDirectory(), "ixtevel/log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        Logger.logError("hidden");
        // With debug mode off, even an error leaves both logcat and the file untouched.
        assertTrue(ShadowLog.getLogsForTag("IxteVel").isEmpty());
        assertFalse(file.exists());

        OfferWallManager.getInstance().setDebugMode(true);
        Logger.logDebug("d");
        Logger.logWarning("w");
        Logger.logError("e");
        Logger.logError("");
        Logger.logDebug(null);

        List<Integer> levels = ShadowLog.getLogsForTag("IxteVel").stream().map(l -> l.type).collect(Collectors.toList());
        // Five calls give four entries. First comes a warning ahead of every message, then d, w
        // and e at their own levels; the empty error and the null debug message add nothing.
        assertEquals(List.of(Log.WARN, Log.DEBUG, Log.WARN, Log.ERROR), levels);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size());
        // Each file line starts with the time of day, as HH:mm:ss with fractional digits, then ":
        // " and the text. The first line is the debug-mode reminder.
        assertTrue(lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d+: Warning: Make sure you disable debug mode before publishing your app!"));
        // Cutting at the first ": " drops the timestamp, which holds no ": " of its own. What
        // remains shows that warnings and errors get "Warning: " and "Error: " prefixes, while
        // debug lines get none.
        assertEquals(List.of(": d", ": Warning: w", ": Error: e"), lines.subList(1, 4).stream().map(l -> l.substring(l.indexOf(": "))).collect(Collectors.toList()));
    }

    @Test
    public void asksForStoragePermissionOnlyInDebugModeAndWhileNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.requestStoragePermission(activity);
        // With debug mode off, no permission request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        OfferWallManager.getInstance().setDebugMode(true);
        PermissionHelper.requestStoragePermission(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A single request, with request code 1, for WRITE_EXTERNAL_STORAGE alone.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new activity is built after the grant so that its shadow has no earlier request
        // recorded; a null here means the helper saw the grant and skipped the request.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.requestStoragePermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
