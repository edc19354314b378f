/*
 * Asks the pre-tax income survey question. The answers come from a string-array resource, and the
 * question text comes from the "questions_list" argument at questionIndex 2. The user picks an
 * answer in AnswersListActivity, which is started for a result. The chosen index is kept in
 * ApiClient.getInstance().preTaxIndex, where -1 means no choice. That index decides, each time the
 * view is created, whether the earlier answer is shown or Continue stays disabled. Continue and
 * Previous pass questionNumber to the inherited listener.
 */
package com.privinex.sdk.ui.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privinex.sdk.R;
import com.privinex.sdk.rest.ApiClient;
import com.privinex.sdk.ui.AnswersListActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class PreTaxIncomeFragment extends SurveyQuestionFragment {

    private Button answerButton;
    private Button continueButton;

    /**
     * Lets onActivityResult match only the results of the answer picker started here.
     */
    private final int REQUEST_CODE = 50;

    public PreTaxIncomeFragment() {
        // The position of this question within the "questions_list" argument.
        questionIndex = 2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK, reads the "selected_answer" index, shows that answer's text, stores the index,
        // enables Continue and turns the answer text black.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int index = bundle.getInt("selected_answer");

            answerButton.setText(answers.get(index));

            ApiClient.getInstance().preTaxIndex = index;
            continueButton.setEnabled(true);
            answerButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            Log.d(TAG, "user made a choice: " + index);

        } else if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "User did not choose anything");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, questionNumber, answers and questionText are not set here.
        if (getArguments() != null) {
            questionNumber = getArguments().getInt("index");

            String[] answerArray = getResources().getStringArray(R.array.survey_profile_pretax_income);
            answers = new ArrayList<>(Arrays.asList(answerArray));

            ArrayList<String> questions = getArguments().getStringArrayList("questions_list");

            questionText = questions.get(questionIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.adscend_fragment_pretax_income, container, false);

        TextView questionNumberView = (TextView) v.findViewById(R.id.adscend_fragment_pretax_income_questionno);
        // The shown number is questionNumber minus one; for example, an "index" argument of 4
        // shows 3.
        String questionNumberText = String.format(questionNumberFormat, questionNumber - 1);
        questionNumberView.setText(questionNumberText);

        TextView question = (TextView) v.findViewById(R.id.adscend_fragment_pretax_income_question);
        question.setText(questionText);

        continueButton = (Button) v.findViewById(R.id.adscend_fragment_pretax_income_continuebtn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinue(questionNumber);
            }
        });

        Button previousButton = (Button) v.findViewById(R.id.adscend_fragment_pretax_income_previousbtn);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrevious(questionNumber);
            }
        });

        answerButton = (Button) v.findViewById(R.id.adscend_fragment_pretax_income_answerbtn);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AnswersListActivity.class);
                ArrayList<String> dataSource = new ArrayList<>(answers);
                intent.putStringArrayListExtra("data_source", dataSource);
                intent.putExtra("question", questionText);
                // Passes the stored index, which is -1 when nothing has been chosen yet.
                intent.putExtra("selected_answer", ApiClient.getInstance().preTaxIndex);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        // We have got back to the question screen and we should get the answer back
        if (ApiClient.getInstance().preTaxIndex != -1) {
            answerButton.setText(answers.get(ApiClient.getInstance().preTaxIndex));
        } else {
            // With no stored choice, Continue stays disabled and the answer text is greyed until
            // onActivityResult receives a selection.
            continueButton.setEnabled(false);
            answerButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light_text_color));

        }
        return v;
    }
}
