/*
 * Runs each utility once on the command-line input under Robolectric's application context and
 * prints the result. It covers hashing and request signing, blank checks, an email intent, script
 * evaluation on a WebView, a host reachability check, URL resolution, decoding a base64 image and
 * the player singleton.
 */
package examples;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import com.dalvetix.client.b.FacebookUrls;
import com.dalvetix.client.b.HashUtil;
import com.dalvetix.client.b.MiscUtils;
import com.dalvetix.client.b.StringUtils;
import com.weltaren.appdown.Crypto;
import com.weltaren.sourcekit.image.Base64Drawables;
import com.weltaren.sourcekit.vast.PlayerHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

/**
 * Calls the utilities on the input given on the command line and prints the results.
 * Arguments: text secret host port facebook-page-url base64-image
 */
public class UtilsExample {
    /**
     * Needs six arguments: text, secret, host, port, page URL and base64 image.
     */
    public static void main(String[] args) {
        String text = args[0];
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("HashUtil.sha1: " + HashUtil.sha1(text));
        // A one-entry map, {text: text}, is signed with the secret from the second argument.
        System.out.println("HashUtil.signParams({text}, secret): " + HashUtil.signParams(Collections.singletonMap("text", text), args[1]));
        System.out.println("Crypto.sha1: " + Crypto.sha1(text));
        System.out.println("StringUtils.isBlank: " + StringUtils.isBlank(text) + ", isNotBlank: " + StringUtils.isNotBlank(text));
        Intent email = MiscUtils.createEmailIntent("to@example.com", text, "<b>" + text + "</b>", "cc@example.com");
        // The HTML body is read as a CharSequence extra and the type from the intent, showing what
        // createEmailIntent put in.
        System.out.println("MiscUtils.createEmailIntent: subject=" + email.getStringExtra(Intent.EXTRA_SUBJECT)
                + " text=" + email.getCharSequenceExtra(Intent.EXTRA_TEXT) + " type=" + email.getType());
        WebView webView = new WebView(context);
        // The text is placed inside single quotes, so text containing a quote changes the script.
        MiscUtils.evaluateScript(webView, "document.title='" + text + "'");
        // Robolectric's WebView does not run the script; its shadow only records the last string
        // passed for evaluation.
        System.out.println("MiscUtils.evaluateScript: " + Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        // Integer.parseInt throws NumberFormatException for a port that is not a number.
        System.out.println("MiscUtils.isHostReachable(" + args[2] + ":" + args[3] + "): " + MiscUtils.isHostReachable(args[2], Integer.parseInt(args[3])));
        // Robolectric's package manager has no other apps installed, so the result shows the
        // not-installed case.
        System.out.println("FacebookUrls.resolveFacebookUrl (app not installed): " + FacebookUrls.resolveFacebookUrl(context, args[4]));
        Drawable drawable = Base64Drawables.decodeDrawable(context.getResources(), args[5]);
        System.out.println("Base64Drawables.decodeDrawable: " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
        // Compares identity: true only if getInstance and getPlayer hand back the same object on
        // both calls.
        System.out.println("PlayerHolder: same player twice " + (PlayerHolder.getInstance().getPlayer() == PlayerHolder.getInstance().getPlayer()));
    }
}
