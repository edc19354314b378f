/*
 * Launches MainActivity under Robolectric and reports the agreement dialog it shows: title,
 * whether it can be cancelled, the start and length of its text, and both button labels. With an
 * argument, it presses one button, lets the main looper run, and prints the stored ACCEPTED value
 * and whether the activity is finishing. When the activity stays open, it also prints the web
 * view's state before and after the page reports it has finished loading.
 */
package examples;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltaren.appdown.MainActivity;
import com.weltaren.appdown.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, prints what the screen shows, then presses the button named
 * by the first argument (ACCEPT or REFUSE) and prints the outcome.
 */
public class AppStart {
    public static void main(String[] args) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so the dialog is showing before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fragment tagged "agreement" is taken to be a DialogFragment; if it were absent, the
        // cast and call would throw.
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ", cancelable "
                + ((DialogFragment) activity.getFragmentManager().findFragmentByTag("agreement")).isCancelable());
        String text = ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
        // substring(0, 120) needs at least 120 characters of text, or it throws
        // StringIndexOutOfBoundsException.
        System.out.println("Text: " + text.substring(0, 120) + "... (" + text.length() + " characters)");
        System.out.println("Buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        if (args.length == 0) {
            return;
        }
        System.out.println("Pressing " + args[0]);
        // Only the exact string "REFUSE" selects the negative button; any other argument, such as
        // "refuse" or "ACCEPT", presses the positive one.
        dialog.getButton("REFUSE".equals(args[0]) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getAll().get returns null when the click stored nothing under ACCEPTED.
        System.out.println("Stored ACCEPTED: " + activity.setting.getAll().get("ACCEPTED"));
        System.out.println("Activity finished: " + activity.isFinishing());
        if (!activity.isFinishing()) {
            WebView webView = (WebView) activity.findViewById(R.id.webView);
            ShadowWebView page = shadowOf(webView);
            System.out.println("Progress view shown: " + (activity.pb.getVisibility() == View.VISIBLE));
            System.out.println("Address loaded: " + page.getLastLoadedUrl());
            // Robolectric's WebView fetches nothing, so the client's onPageFinished is called by
            // hand with the last address to play the end of loading.
            page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
            System.out.println("Page finished; progress view shown: " + (activity.pb.getVisibility() == View.VISIBLE));
        }
    }
}
