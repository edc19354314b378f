/*
 * Shows a single-choice picker built entirely in code, with a question label above a list of
 * answers taken from the starting intent, and hands the chosen position back to the caller.
 * Nothing is inflated from resources: a vertical LinearLayout holds the label first and then the
 * list.
 */
package com.privinex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the "data_source" answers under the "question", with the "selected_answer" index
 * checked. A tap returns its index as "selected_answer" with RESULT_OK; back leaves
 * RESULT_CANCELED.
 */
public class AnswersListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        TextView question = new TextView(this);
        question.setText(intent.getStringExtra("question"));

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The rows are the "data_source" strings in their given order, so a row's position is also
        // its index in that list.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                intent.getStringArrayListExtra("data_source")));
        // When the caller passes no "selected_answer", the index defaults to -1, a position that
        // no row has.
        list.setItemChecked(intent.getIntExtra("selected_answer", -1), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped position goes back, and finish() follows at once, so one tap
                // both picks the answer and closes the screen.
                setResult(RESULT_OK, new Intent().putExtra("selected_answer", position));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(question);
        layout.addView(list);
        setContentView(layout);
    }
}
