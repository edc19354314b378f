/*
 * Sends SDK messages to logcat under the tag "IxteVel" and appends them to a per-day text file on
 * external storage, but only while OfferWallManager reports debug mode. The three public methods
 * differ only in logcat level and in the "Warning: " or "Error: " prefix they pass on to
 * writeToFile, which stamps each entry with the time of day.
 */
package com.ixtevel.sdk.logging;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixtevel.sdk.web.OfferWallManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
    public static void logDebug(String logString) {
        // TextUtils.isEmpty is true for both null and "", so such messages return before debug
        // mode is even looked up.
        if (TextUtils.isEmpty(logString)) {
            return;
        }

        if (OfferWallManager.getInstance().getDebugMode()) {
            Log.d("IxteVel", logString);

            writeToFile(logString);
        }
    }

    public static void logWarning(String logString) {
        if (TextUtils.isEmpty(logString)) {
            return;
        }

        if (OfferWallManager.getInstance().getDebugMode()) {
            Log.w("IxteVel", logString);

            writeToFile("Warning: " + logString);
        }
    }

    public static void logError(String logString) {
        if (TextUtils.isEmpty(logString)) {
            return;
        }

        if (OfferWallManager.getInstance().getDebugMode()) {
            Log.e("IxteVel", logString);

            writeToFile("Error: " + logString);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static void writeToFile(String logString) {
        // dateStr only names the file, so entries roll into a new file when the date changes; the
        // single S in timeStr prints milliseconds unpadded, so 7 ms shows as ".7" and 123 ms as
        // ".123".
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        String timeStr = new SimpleDateFormat("HH:mm:ss.S").format(Calendar.getInstance().getTime());

        // The path has the form <external storage>/ixtevel/log-yyyy-MM-dd.txt, one file per
        // calendar day.
        File logFile = new File(Environment.getExternalStorageDirectory() + "/ixtevel/log-" + dateStr + ".txt");

        if (!logFile.exists()) {
            try {
                logFile.getParentFile().mkdirs();
                // If the file cannot be created, or creation throws, the entry is dropped and the
                // caller is not told.
                if (!logFile.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            // An error logged at 14:03:07.123 becomes the line "14:03:07.123: Error: text".
            buf.append(timeStr);
            buf.append(": ");
            buf.append(logString);
            buf.newLine();
            // The writer is closed, which flushes the buffer, even when a write fails. IO errors
            // are only printed and never reach the caller.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
