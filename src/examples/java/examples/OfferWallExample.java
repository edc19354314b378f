package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtevel.resources.ResourceIds;
import com.ixtevel.sdk.activities.AdgateWebViewActivity;
import com.ixtevel.sdk.web.OfferWallManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

/**
 * A host app loads the offer wall for an app id, a user id and subids (s2=... to s5=...), shows it
 * and closes it. The wall's server is not here: Robolectric's WebView fetches nothing, so the page's
 * report of its state is played by calling the WebView's client with the fragment the page sets.
 * Run: mvn -q -B test-compile exec:exec -Drun=examples.OfferWallExample -Dargs="app42 'user 7' s2=spring s3=mail"
 */
public class OfferWallExample {
    public static void main(String[] args) {
        HashMap<String, String> subIds = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            subIds.put(pair[0], pair[1]);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OfferWallManager manager = OfferWallManager.getInstance();

        manager.loadOfferWall(host, args[0], args[1], subIds,
                () -> System.out.println("onSuccess"),
                message -> System.out.println("onError: " + message));
        WebView webView = OfferWallManager.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Wall address: " + url);
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, url + "#loaded=true&hasOffers=true", false);

        manager.showOfferWall(host, () -> System.out.println("onClose: the wall was closed"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<AdgateWebViewActivity> screen = Robolectric.buildActivity(AdgateWebViewActivity.class, intent).setup();
        ViewGroup container = screen.get().findViewById(ResourceIds.ViewIds.web_view_fragment_container);
        System.out.println("Wall shown: " + (container.getChildAt(0) == webView));
        screen.get().finish();
        screen.pause().stop().destroy();
    }
}
