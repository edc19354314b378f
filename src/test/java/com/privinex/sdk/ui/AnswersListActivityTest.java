/*
 * Starts AnswersListActivity with answers, a question and a preselected index. It checks the
 * layout it builds, the result it returns when an answer is tapped, and that back cancels.
 */
package com.privinex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswersListActivityTest {

    private AnswersListActivity start() {
        // These three extras are what the activity reads: the answer strings, the heading text,
        // and the row to show as checked.
        Intent intent = new Intent().putStringArrayListExtra("data_source", new ArrayList<>(Arrays.asList("a", "b", "c")))
                .putExtra("question", "Q?").putExtra("selected_answer", 1);
        return Robolectric.buildActivity(AnswersListActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheAnswersUnderTheQuestionAndReturnsThePick() {
        AnswersListActivity activity = start();
        // The activity's root layout is the content view's only child: the question text at index
        // 0, the list at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Q?", ((TextView) layout.getChildAt(0)).getText().toString());
        ListView list = (ListView) layout.getChildAt(1);
        assertEquals(3, list.getCount());
        assertEquals(1, list.getCheckedItemPosition());

        // Tapping position 2 sets RESULT_OK with 2 in selected_answer and finishes at once, with
        // no confirm step.
        list.performItemClick(null, 2, 2);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(2, shadow.getResultIntent().getIntExtra("selected_answer", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancels() {
        AnswersListActivity activity = start();
        // Back gives RESULT_CANCELED and finishes the activity.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
