package com.privinex.sdk.ui.history;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.privinex.sdk.R;
import com.privinex.sdk.common.SdkUtils;

import java.util.List;

/**
 * Base of the survey's question screens. The hosting activity implements SurveyListener and
 * moves to the next or previous question when told.
 */
public abstract class SurveyQuestionFragment extends Fragment {

    public interface SurveyListener {
        void onContinue(int questionNumber);

        void onPrevious(int questionNumber);
    }

    protected final String TAG = SdkUtils.withAdscendPrefix(getClass().getSimpleName());

    protected int questionIndex;
    protected int questionNumber;
    protected List<String> answers;
    protected String questionText;
    protected String questionNumberFormat;
    protected SurveyListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SurveyListener) context;
        questionNumberFormat = context.getString(R.string.survey_question_number);
    }
}
