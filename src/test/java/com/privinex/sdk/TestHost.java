package com.privinex.sdk;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import examples.HistoryExample.HostActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shows the screens in the README example's host activity, which records the survey listener's calls. */
public class TestHost {

    public static HostActivity show(HostActivity host, Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return host;
    }

    public static HostActivity show(Fragment fragment) {
        return show(Robolectric.buildActivity(HostActivity.class).setup().get(), fragment);
    }

    /** Runs the main looper until done holds, for the HTTP callbacks. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
