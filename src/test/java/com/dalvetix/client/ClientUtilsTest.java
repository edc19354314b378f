/*
 * Exercises a set of client helpers under Robolectric: SHA-1 hashing and parameter signing,
 * blank-string checks, an email intent builder, running script in a WebView, probing a TCP port,
 * choosing a Facebook link by the installed app, and an empty listener. Within the Facebook test,
 * each installFacebook call changes the shadow package manager, and the calls after it see that
 * change.
 */
package com.dalvetix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.dalvetix.client.a.EmptyListener;
import com.dalvetix.client.b.FacebookUrls;
import com.dalvetix.client.b.HashUtil;
import com.dalvetix.client.b.MiscUtils;
import com.dalvetix.client.b.StringUtils;
import com.ironsource.b.e.m;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientUtilsTest {
    private static final String PAGE = "https://www.facebook.com/vendorpage";

    @Test
    public void hashesAndSignsSortedEncodedParams() {
        // The expected value is the standard SHA-1 digest of "abc" in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.sha1("abc"));
        Map<String, String> params = new HashMap<>();
        params.put("b", "x y&z");
        params.put("a", null);
        // This pins down the signing rule. Keys are sorted ("a" comes before "b" although "b" was
        // put first), a null value is written as "null", values are form-encoded (space becomes
        // "+" and "&" becomes "%26"), pairs are joined with "&", and the secret is appended before
        // hashing.
        assertEquals(HashUtil.sha1("a=null&b=x+y%26z" + "secret"), HashUtil.signParams(params, "secret"));
    }

    @Test
    public void blankStrings() {
        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isBlank(" \t"));
        assertTrue(StringUtils.isNotBlank(" a "));
    }

    @Test
    public void emailIntentDecodesSubjectAndHtmlBody() {
        // Subject and body go in percent-encoded, and the asserts expect them decoded, with the
        // HTML tags of the body dropped, so "<b>bold</b>%21" becomes "bold!".
        Intent intent = MiscUtils.createEmailIntent("to@example.com", "Hi%20there", "<b>bold</b>%21", "cc@example.com");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Hi there", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("bold!", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] { "to@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "cc@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("message/rfc822", intent.getType());
    }

    @Test
    public void evaluatesScriptInWebView() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        MiscUtils.evaluateScript(webView, "go()");
        assertEquals("go()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void hostReachableOnlyWhileListening() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        assertTrue(MiscUtils.isHostReachable("127.0.0.1", port));
        server.close();
        // Once the socket is closed nothing listens on that port, so the same probe must now
        // report the host unreachable.
        assertFalse(MiscUtils.isHostReachable("127.0.0.1", port));
    }

    @Test
    public void facebookUrlFollowsInstalledApp() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(PAGE, FacebookUrls.resolveFacebookUrl(context, PAGE));
        // Version code 3002850 with the app enabled gives the facewebmodal link that wraps the
        // whole page URL.
        installFacebook(3002850, true);
        assertEquals("fb://facewebmodal/f?href=" + PAGE, FacebookUrls.resolveFacebookUrl(context, PAGE));
        installFacebook(3002849, true);
        assertEquals("fb://page/vendorpage", FacebookUrls.resolveFacebookUrl(context, PAGE));
        // A disabled app falls back to the plain page URL, as when no app is installed.
        installFacebook(3002850, false);
        assertEquals(PAGE, FacebookUrls.resolveFacebookUrl(context, PAGE));
    }

    @Test
    public void emptyListenerServesAsOfferWallListener() {
        // This assignment compiles only while EmptyListener is a subtype of m.
        m listener = new EmptyListener();
        assertFalse(listener.a(1, 10, true));
    }

    /**
     * Registers a package under the Facebook app's name with the given version code and enabled
     * flag. The test relies on each call replacing the previous entry.
     */
    private static void installFacebook(int versionCode, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
