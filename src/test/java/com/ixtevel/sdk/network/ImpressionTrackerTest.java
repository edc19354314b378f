/*
 * Sends one impression through ImpressionTracker with debug mode on and reads the SDK's logcat
 * output to check both the JSON body and the failed send. Debug mode is switched off after the
 * test, since the flag is shared through the manager's singleton.
 */
package com.ixtevel.sdk.network;

import static org.junit.Assert.assertTrue;

import com.ixtevel.sdk.model.ImpressionRequest;
import com.ixtevel.sdk.web.OfferWallManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * The test JVM maps the impression host to loopback (src/test/resources/hosts), where nothing
 * listens on 443, so the request fails there and the failure is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {

    @After
    public void tearDown() {
        OfferWallManager.getInstance().setDebugMode(false);
    }

    /**
     * True only when an "IxteVel" entry has exactly this text; a partial match does not count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("IxteVel").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void sendImpressionPostsTheRequestAsJsonAndLogsTheOutcome() throws Exception {
        // Checks the premise first: if the host did not resolve to loopback, the request would go
        // to the real service.
        assertTrue(InetAddress.getByName("video.adgaterewards.com").isLoopbackAddress());
        OfferWallManager.getInstance().setDebugMode(true);
        HashMap<String, String> subids = new HashMap<>();
        subids.put("s2", "x");

        ImpressionTracker.sendImpression(new ImpressionRequest("a1", "t1", "u1", 7, 1, 100, "hd", "aid", "adv", "inst", subids), "agent");

        // The body line is checked right away, while the failure is polled for below. The
        // constructor's arguments map in order to snake_case keys, and the subids map is nested as
        // a JSON object.
        assertTrue(logged("With body {\"app_id\":\"a1\",\"tool_id\":\"t1\",\"user_id\":\"u1\",\"offer_id\":7,\"watched\":1,"
                + "\"percent_watched\":100,\"quality\":\"hd\",\"android_id\":\"aid\",\"advert_id\":\"adv\",\"instance_id\":\"inst\",\"subids\":{\"s2\":\"x\"}}"));
        // The failure shows up later, after the send has run, so the test polls up to 100 times at
        // 100 ms, about ten seconds, before the final assert.
        for (int i = 0; i < 100 && !logged("Unable to send an impression"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("Unable to send an impression"));
    }
}
