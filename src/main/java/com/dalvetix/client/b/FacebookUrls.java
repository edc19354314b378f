package com.dalvetix.client.b;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class FacebookUrls {
    /**
     * Resolves URLs for Facebook.
     *
     * @param context Application context
     * @param url Defined URL
     * @return New URL
     */
    public static String resolveFacebookUrl(Context context, String url) {
        int versionCode = 0;
        String profileName = url.substring(url.lastIndexOf("/"));
        String newUrl = url;

        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean facebookAppEnabled = packageManager.getApplicationInfo("com.facebook.katana", 0).enabled;
            if (facebookAppEnabled) {
                if (versionCode >= 3002850) { //newer versions of fb app
                    newUrl = "fb://facewebmodal/f?href=" + url;
                } else { //older versions of fb app
                    newUrl = "fb://page" + profileName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            newUrl = url; //normal web url
        }

        return newUrl;
    }
}
