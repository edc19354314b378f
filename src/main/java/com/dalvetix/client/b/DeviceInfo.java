/*
 * Collects device and network attributes as strings for request parameters, reading system
 * services through the static MainActivity.instance, which must be set before the methods using it
 * are called. Model and OS version are captured at construction, while country code and resolution
 * are computed on first request and then cached for the instance. The static helpers query the
 * system again on every call, and the Wi-Fi ones return null unless Wi-Fi is the active network.
 */
package com.dalvetix.client.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dalvetix.client.MainActivity;

import java.util.Locale;

public class DeviceInfo {
    /**
     * Null means not yet computed; filled by the first getCountryCode call.
     */
    private String countryCode = null;
    private String deviceId = null;
    /**
     * Null until getResolution first runs, then reused for this instance.
     */
    private String resolution = null;
    private String model = null;
    private String osVersion = null;

    public DeviceInfo() {
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
    }

    /*
     * Public API.
     */

    public String getAndroidId() {
        return Settings.Secure.getString(MainActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Always empty, so every device_id parameter built from it is blank.
     */
    public String getDeviceId() {
        return "";
    }

    public String getCountryCode() {
        if(countryCode == null) {
            Locale locale = null;
            // API 24 and up expose a locale list whose first entry is the primary locale; older
            // releases only have the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = MainActivity.instance.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = MainActivity.instance.getResources().getConfiguration().locale;
            }

            // Locale.getCountry gives the region code, or an empty string when the locale has no
            // region.
            countryCode = locale.getCountry();
        }

        return countryCode;
    }

    public String getCarrierCountry() {
        TelephonyManager tm = (TelephonyManager) MainActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getSimCountryIso();

        // getSimCountryIso reports a lowercase code, so "us" becomes "US".
        return countryCodeValue.toUpperCase().trim();
    }

    public String getResolution() {
        if (resolution == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) MainActivity.instance.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // The larger side always comes first, so 1080 by 1920 in portrait and 1920 by 1080 in
            // landscape both yield "1920x1080".
            if (width> height) {
                resolution = width + "x" + height;
            } else {
                resolution = height + "x" + width;
            }
        }
        return resolution;
    }

    public String getModel() {
        return model;
    }


    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Static functions.
     */

    public static long getUptimeSeconds() {
        // Milliseconds since boot, sleep included, truncated to whole seconds: 125999 ms gives
        // 125.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static String getLocale() {
      return  Locale.getDefault().toString();
    };

    public static String getWifiSsid() {
        ConnectivityManager connManager = (ConnectivityManager)MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no connection, so the SSID is read only while the
        // active network is Wi-Fi.
        if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) MainActivity.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                // Android's getSSID usually wraps the name in double quotes; it is passed on
                // unchanged.
                return wifiInfo.getSSID();
            }
        }
        return null;
    }

    public static String getWifiBssid() {
        ConnectivityManager connManager = (ConnectivityManager)MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // Same Wi-Fi gate as getWifiSsid, returning the access point's BSSID or null.
        if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) MainActivity.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getBSSID())) {
                return wifiInfo.getBSSID();
            }
        }
        return null;
    }
}
