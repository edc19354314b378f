/*
 * Reads string values from, and clears, the private shared preferences file "PriviNexSDK" that
 * both methods open by name.
 */
package com.privinex.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static String getPref(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PriviNexSDK", Context.MODE_PRIVATE);
        String prefString = "";
        // A missing key gives ""; a read that throws, such as one for a key holding a non-string
        // value, prints the stack trace and also gives "".
        try {
            prefString = sharedPreferences.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefString;
    }

    public static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PriviNexSDK", Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit writes synchronously on the calling thread, and its boolean result is not looked
        // at.
        editor.commit();
    }
}
