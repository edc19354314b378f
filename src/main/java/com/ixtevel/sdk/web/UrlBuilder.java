/*
 * Builds the offer wall URL from the app id, the user id, the device's Android ID, build
 * information and optional subid parameters. The build strings, the user id and the subids are
 * URL-encoded. Only subid keys s2 to s5, matched in any case, are passed through, and any error
 * while reading them drops every subid.
 */
package com.ixtevel.sdk.web;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ixtevel.sdk.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UrlBuilder {

    public String buildUrl(String appId, String userId, HashMap<String, String> subIds, Context context) {
        String packageName = context.getPackageName();
        // These start empty, so a failed encode leaves empty parameter values rather than null
        // text.
        String manufacturer = "";
        String model = "";
        String osVersion = "";
        try {
            manufacturer = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
            model = URLEncoder.encode(Build.MODEL, "UTF-8");
            osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never thrown
            manufacturer = "";
            model = "";
        }

        String subidsParams = "";

        // Keys are compared after toLowerCase, so 'S2' passes but is sent in its original case.
        // For example, {S2: "a b", s9: "x"} adds only '&S2=a+b', and entries follow HashMap
        // iteration order.
        ArrayList<String> validKeys = new ArrayList<>();
        validKeys.add("s2");
        validKeys.add("s3");
        validKeys.add("s4");
        validKeys.add("s5");


        if (subIds != null) {
            try {
                for (String key : subIds.keySet()) {
                    if (key != null && key.length() > 0 && validKeys.contains(key.toLowerCase())) {
                        String value = subIds.get(key);
                        // A null value skips its key instead of sending an empty parameter.
                        if (value != null) {
                            subidsParams += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure discards every subid gathered so far, not just the entry that
                // failed.
                Logger.logError("Error Reading Parameters: " + e.getMessage());
                subidsParams = "";
            }
        }

        // queryString starts with '&' because it is appended after the android_id parameter;
        // packageName is inserted as it is.
        String queryString = "&pid=" + packageName + "&mfg=" + manufacturer + "&model=" + model + "&osv=" + osVersion + subidsParams;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String urlUserId;
        try {
            urlUserId = URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Never thrown");
        }

        // The result has the form base/appId/encodedUserId?android_id=…&pid=…&mfg=…&model=…&osv=…,
        // followed by any subids; appId and androidId are not encoded.
        return "https://wall.adgaterewards.com/" + appId + "/" + urlUserId + "?android_id=" + androidId + queryString;
    }
}
