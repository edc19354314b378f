/*
 * Shows PreTaxIncomeFragment for one survey question in the host activity. It picks an answer
 * through AnswersListActivity, moves on through the host's listener, and confirms that the choice
 * persists. The choice lives in ApiClient's singleton preTaxIndex, not in the fragment, so a new
 * fragment shows the same answer.
 */
package com.privinex.sdk.ui.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.TextView;

import com.privinex.sdk.R;
import com.privinex.sdk.TestHost;
import com.privinex.sdk.rest.ApiClient;
import com.privinex.sdk.ui.AnswersListActivity;

import examples.HistoryExample.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreTaxIncomeFragmentTest {

    /**
     * Index 4 with three questions shows heading number 3 and the third question, as the first
     * test checks.
     */
    private PreTaxIncomeFragment question() {
        PreTaxIncomeFragment fragment = new PreTaxIncomeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("index", 4);
        arguments.putStringArrayList("questions_list", new ArrayList<>(Arrays.asList("Age?", "Job?", "Income?")));
        fragment.setArguments(arguments);
        return fragment;
    }

    private Button button(PreTaxIncomeFragment fragment, int id) {
        return (Button) fragment.getView().findViewById(id);
    }

    @Test
    public void picksAnAnswerKeepsItAndMovesOnThroughTheListener() {
        // The singleton keeps the choice across fragments and tests, so it is reset to -1, meaning
        // no answer yet. With -1 the answer button uses the light text colour and continue is
        // disabled.
        ApiClient.getInstance().preTaxIndex = -1;
        PreTaxIncomeFragment fragment = question();
        HostActivity host = TestHost.show(fragment);
        assertEquals("Question 3", ((TextView) fragment.getView().findViewById(R.id.adscend_fragment_pretax_income_questionno)).getText().toString());
        assertEquals("Income?", ((TextView) fragment.getView().findViewById(R.id.adscend_fragment_pretax_income_question)).getText().toString());
        Button answer = button(fragment, R.id.adscend_fragment_pretax_income_answerbtn);
        assertEquals(ContextCompat.getColor(host, R.color.light_text_color), answer.getCurrentTextColor());
        assertFalse(button(fragment, R.id.adscend_fragment_pretax_income_continuebtn).isEnabled());

        // Tapping the answer starts AnswersListActivity for a result, passing the question, the
        // current choice of -1 and the full answer list from the resource array.
        answer.performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AnswersListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Income?", started.intent.getStringExtra("question"));
        assertEquals(-1, started.intent.getIntExtra("selected_answer", 0));
        String[] answers = host.getResources().getStringArray(R.array.survey_profile_pretax_income);
        assertEquals(Arrays.asList(answers), started.intent.getStringArrayListExtra("data_source"));

        // Feeding back index 2 sets the button text to that answer and stores 2 in the singleton.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("selected_answer", 2));
        assertEquals(answers[2], answer.getText().toString());
        assertEquals(2, ApiClient.getInstance().preTaxIndex);
        button(fragment, R.id.adscend_fragment_pretax_income_continuebtn).performClick();
        button(fragment, R.id.adscend_fragment_pretax_income_previousbtn).performClick();
        // The host records each listener call with the fragment's index, in the order the buttons
        // were pressed.
        assertEquals(Arrays.asList("continue 4", "previous 4"), host.calls);

        // The choice outlives the fragment: a new view shows it and lets the user continue.
        PreTaxIncomeFragment again = question();
        // A new fragment in the same host reads the stored index, so it shows the answer and
        // enables continue without a new pick.
        TestHost.show(host, again);
        assertEquals(answers[2], button(again, R.id.adscend_fragment_pretax_income_answerbtn).getText().toString());
        assertTrue(button(again, R.id.adscend_fragment_pretax_income_continuebtn).isEnabled());
    }
}
