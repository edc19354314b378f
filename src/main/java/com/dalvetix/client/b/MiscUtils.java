package com.dalvetix.client.b;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Miscellaneous utilities.
 */
public abstract class MiscUtils {
    /**
     * Creates Intent with email.
     *
     * @param to Recipients
     * @param subject Subject
     * @param body Content
     * @param cc Copy list
     * @return Intent
     */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        try {
            subject = URLDecoder.decode(subject, "UTF-8");
            body = URLDecoder.decode(body, "UTF-8");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        emailIntent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        emailIntent.setType("message/rfc822");

        return emailIntent;
    }

    /**
     * Evaluates JavaScript code in an active Web View.
     *
     * @param webView Web View
     * @param value JavaScript code
     */
    public static void evaluateScript(WebView webView, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(value, null);
        } else {
            webView.loadUrl(String.format("javascript:%s", value));
        }
    }

    /**
     * Checks host whether is reachable.
     *
     * @param host Host
     * @param port Port
     * @return True for reachable. False for unreachable.
     */
    public static boolean isHostReachable(String host, int port) {
        try(Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
