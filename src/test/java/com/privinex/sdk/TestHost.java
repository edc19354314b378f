package com.privinex.sdk;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.privinex.sdk.ui.history.SurveyQuestionFragment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host app's part in the tests: an AppCompat activity that records the survey listener's calls. */
public class TestHost extends AppCompatActivity implements SurveyQuestionFragment.SurveyListener {
    public final List<String> calls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContinue(int questionNumber) {
        calls.add("continue " + questionNumber);
    }

    @Override
    public void onPrevious(int questionNumber) {
        calls.add("previous " + questionNumber);
    }

    public TestHost show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return this;
    }

    public static TestHost start() {
        return Robolectric.buildActivity(TestHost.class).setup().get();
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
