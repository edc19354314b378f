/*
 * Fixes the device fields Robolectric reports (manufacturer, model, OS version and android id) and
 * checks the exact offer-wall URL that UrlBuilder assembles from them, the app and user ids, and
 * the sub-ids.
 */
package com.ixtevel.sdk.web;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {
    /**
     * The expected prefix shows the encoding rule. The user id "user 1/é" becomes
     * "user+1%2F%C3%A9", form-encoded as UTF-8 even though it sits in the path, and "Acme Co" and
     * "X1/2" are encoded the same way; pid is the test app's package name.
     */
    private static final String BASE = "https://wall.adgaterewards.com/app1/user+1%2F%C3%A9?android_id=aid"
            + "&pid=com.weltaren.appdown&mfg=Acme+Co&model=X1%2F2&osv=15";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("Acme Co");
        ShadowBuild.setModel("X1/2");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
    }

    @Test
    public void urlCarriesPackageDeviceFieldsAndOnlyS2ToS5() {
        HashMap<String, String> subIds = new HashMap<>();
        subIds.put("S2", "a b&c");
        subIds.put("s5", "é");
        subIds.put("s3", null);
        subIds.put("s6", "no");
        subIds.put("sub", "no");
        subIds.put("", "no");
        subIds.put(null, "no");

        String url = new UrlBuilder().buildUrl("app1", "user 1/é", subIds, context);

        assertEquals(BASE, url.substring(0, BASE.length()));
        // The order of sub-ids in the URL is not fixed, so the tail after the prefix and its "&"
        // is split and compared as a set.
        Set<String> subidParams = new TreeSet<>(Arrays.asList(url.substring(BASE.length() + 1).split("&")));
        // Only keys s2 to s5 get through, and "S2" passes in upper case with its key kept as
        // given. The null value, "s6", "sub", the empty key and the null key are all dropped.
        assertEquals(Set.of("S2=a+b%26c", "s5=%C3%A9"), subidParams);
        // A null map adds nothing after the prefix, not even a trailing "&".
        assertEquals(BASE, new UrlBuilder().buildUrl("app1", "user 1/é", null, context));
    }
}
