/*
 * Builds GET URLs for an API, optionally signed. Each build method fills a map of parameters,
 * appends every entry as a query parameter, and, when the secret key is non-blank, adds a hash
 * computed by HashUtil.signParams over that same map and key. The two factories differ only in
 * whether advertising data is kept. Analytics URLs take their values from DeviceInfo and so depend
 * on MainActivity.instance, while purchase and account URLs append a caller-given route to the
 * base URL.
 */
package com.dalvetix.client.b;

import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility which creates Hash URLs.
 */
public class UrlBuilder {
    private String baseUrl;
    private String secretKey;

    /**
     * Null when made through create; buildAnalyticsUrl then sends an empty gaid.
     */
    private AdvertisingIdClient.Info adInfo;

    protected UrlBuilder(String baseUrl, String secretKey) {
        this.baseUrl = baseUrl;
        this.secretKey = secretKey;
    }

    protected UrlBuilder(String baseUrl, String secretKey, AdvertisingIdClient.Info adInfo) {
        this.baseUrl = baseUrl;
        this.secretKey = secretKey;
        this.adInfo = adInfo;
    }

    /**
     * Creates UrlBuilder.
     * @param baseUrl Base API URL
     * @param secretKey Secret game key
     * @return UrlBuilder object
     */
    public static UrlBuilder create(String baseUrl, String secretKey) {
        return new UrlBuilder(baseUrl, secretKey);
    }

    /**
     * Creates UrlBuilder with extra advert data.
     * @param baseUrl Base API URL
     * @param secretKey Secret game key
     * @param adInfo Advert data
     * @return UrlBuilder object
     */
    public static UrlBuilder createWithAdInfo(String baseUrl, String secretKey, AdvertisingIdClient.Info adInfo) {
        return new UrlBuilder(baseUrl, secretKey, adInfo);
    }

    /**
     * Returns current timestamp.
     * @return Timestamp in seconds
     */
    private String currentTimestamp() {
        // Whole Unix seconds as decimal text, so 12345 ms would become "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Builds analytic Url.
     * @return Url String
     */
    public String buildAnalyticsUrl() {
        DeviceInfo deviceInfo = new DeviceInfo();
        HashMap<String, String> keysValues = new HashMap<>();

        String gaidEnable = "0";
        if (adInfo != null) {
            keysValues.put("gaid", adInfo.getId());
            // gaid_enabled is "1" only when limit-ad-tracking is on; it stays "0" both without
            // adInfo and when tracking is allowed.
            if (adInfo.isLimitAdTrackingEnabled()) {
                gaidEnable = "1";
            }
        } else {
            keysValues.put("gaid", "");
        }

        keysValues.put("gaid_enabled", gaidEnable);
        keysValues.put("android_id", deviceInfo.getAndroidId());
        keysValues.put("device_id", deviceInfo.getDeviceId());
        keysValues.put("country_code", deviceInfo.getCountryCode());
        keysValues.put("system", deviceInfo.getModel());
        keysValues.put("osversion", deviceInfo.getOsVersion());
        keysValues.put("resolution", deviceInfo.getResolution());
        keysValues.put("rt", String.format("%d", DeviceInfo.getUptimeSeconds()));
        String wifiSsid = DeviceInfo.getWifiSsid();
        // signParams would hash a null value as the text "null", so missing values are stored as
        // empty strings to keep the map consistent.
        if (wifiSsid != null) {
            keysValues.put("ssid", wifiSsid);
        } else {
            keysValues.put("ssid", "");
        }

        String wifiBssid = DeviceInfo.getWifiBssid();
        if (wifiBssid != null) {
            keysValues.put("bssid", wifiBssid);
        } else {
            keysValues.put("bssid", "");
        }

        String carrierCountry = deviceInfo.getCarrierCountry();
        if (carrierCountry != null) {
            keysValues.put("carrier_country", carrierCountry);
        } else {
            keysValues.put("carrier_country", "");
        }

        String locale = DeviceInfo.getLocale();
        if (locale != null) {
            keysValues.put("locale", locale);
        } else {
            keysValues.put("locale", "");
        }

        String pushToken = DeviceInfo.getPushToken();
        if (pushToken != null) {
            keysValues.put("push", pushToken);
        } else {
            keysValues.put("push", "");
        }


        keysValues.put("locale", DeviceInfo.getLocale());
        keysValues.put("timestamp", currentTimestamp());


        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // HashMap iteration order is unspecified, so parameter order in the URL can vary; the hash
        // is unaffected because signParams sorts the keys first.
        for (Map.Entry entry : keysValues.entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }

        // The hash covers exactly the entries already in the map and is not part of its own input;
        // a null or blank key omits it entirely.
        if (StringUtils.isNotBlank(secretKey)) {
            builder.appendQueryParameter(
                    "hash",
                    HashUtil.signParams(keysValues, secretKey));
        }

        // Added after signing, so this parameter lies outside the hash, as would any added later.
        builder.appendQueryParameter("version", "3.2.5");

        return builder.build().toString();
    }

    public String buildPurchaseUrl(String apiRoute, String accountId,
                                   String productId, String orderId, String packageName) {

        // The order id travels under the key "token" and is covered by the hash like the other
        // four values.
        HashMap<String, String> keysValues = new HashMap<>();
        keysValues.put("accid", accountId);
        keysValues.put("sku", productId);
        keysValues.put("token", orderId);
        keysValues.put("package", packageName);
        keysValues.put("timestamp", currentTimestamp());

        // The route is joined as plain text, so it must supply any slash missing between base URL
        // and route.
        Uri.Builder builder = Uri.parse(baseUrl + apiRoute).buildUpon();

        for (Map.Entry entry : keysValues.entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }

        if (StringUtils.isNotBlank(secretKey)) {
            builder.appendQueryParameter(
                    "hash",
                    HashUtil.signParams(keysValues, secretKey));
        }

        return builder.build().toString();
    }


    public String buildAccountUrl(String apiRoute, String accountId) {
        HashMap<String, String> keysValues = new HashMap<>();
        keysValues.put("accid", accountId);
        // Same whole-second value that currentTimestamp produces, computed inline here.
        keysValues.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        Uri.Builder builder = Uri.parse(baseUrl + apiRoute).buildUpon();

        for (Map.Entry entry : keysValues.entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }

        if (StringUtils.isNotBlank(secretKey)) {
            builder.appendQueryParameter(
                    "hash",
                    HashUtil.signParams(keysValues, secretKey));
        }

        return builder.build().toString();
    }
}
