/*
 * Drives the SDK's offer history and pre-tax income screens inside a host AppCompat activity,
 * talking over HTTP to a server on 127.0.0.1. The ApiClient statics are set from the arguments;
 * each fragment is placed in the content view with commitNow. Network replies reach the main
 * looper by a post, so the code sleeps and idles the looper until the progress bar hides. It then
 * prints each history row and presses Support on open offers. For the question, it takes the
 * started activity-for-result, picks an answer in AnswersListActivity, and feeds the result back.
 */
package examples;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privinex.sdk.R;
import com.privinex.sdk.rest.ApiClient;
import com.privinex.sdk.ui.AnswersListActivity;
import com.privinex.sdk.ui.OpenOfferView;
import com.privinex.sdk.ui.history.OfferHistoryFragment;
import com.privinex.sdk.ui.history.PreTaxIncomeFragment;
import com.privinex.sdk.ui.history.SurveyQuestionFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The offer history and the pre-tax income question of com.privinex.sdk in a host activity,
 * against the API stand-in server (com.privinex.standin.ApiServer) already running on this
 * machine. Prints what each screen shows. Arguments: port, key, secret, user id.
 */
public class HistoryExample {

    /** The host app's activity: an AppCompat theme, and the survey's listener, which keeps and prints its calls. */
    public static class HostActivity extends AppCompatActivity implements SurveyQuestionFragment.SurveyListener {
        /**
         * Each listener call is recorded here as well as printed, e.g. "continue 4".
         */
        public final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate; an AppCompatActivity created without an
            // AppCompat theme throws IllegalStateException.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onContinue(int questionNumber) {
            calls.add("continue " + questionNumber);
            System.out.println("listener: onContinue(" + questionNumber + ")");
        }

        @Override
        public void onPrevious(int questionNumber) {
            calls.add("previous " + questionNumber);
            System.out.println("listener: onPrevious(" + questionNumber + ")");
        }
    }

    /**
     * Needs four arguments in order: port, key, secret and user id; fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws InterruptedException {
        ApiClient.BASE_URL = "http://127.0.0.1:" + args[0] + "/";
        ApiClient.API_KEY = args[1];
        ApiClient.API_SECRET = args[2];
        ApiClient.USER_ID = args[3];
        // The statics are set before any fragment exists, so requests made from the fragments see
        // them.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        OfferHistoryFragment history = OfferHistoryFragment.newInstance();
        View view = show(activity, history);
        View progress = view.findViewById(R.id.fragment_offer_history_progressbar);
        // ApiClient answers on an OkHttp thread and posts the callback to the main looper. Each
        // round sleeps 10 ms and then runs those posts, for at most 500 rounds, about 5 s,
        // stopping once the progress bar is not VISIBLE.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Offer history of " + args[3]);
        ListView list = (ListView) view.findViewById(R.id.fragment_offer_history_list);
        Adapter adapter = list.getAdapter();
        if (view.findViewById(R.id.empty_message_text_view).getVisibility() == View.VISIBLE) {
            System.out.println(text(view, R.id.empty_message_text_view));
        }
        // The adapter may be null if the list was never filled, in which case no rows are printed.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = adapter.getView(i, null, list);
            // Rows of type OpenOfferView are open offers with a Support button; any other row is
            // printed as completed.
            boolean open = row instanceof OpenOfferView;
            System.out.println((open ? "open      " : "completed ") + text(row, R.id.transaction_offer_name)
                    + "  " + text(row, R.id.transaction_payout) + (open ? "  [Support]" : ""));
            if (open) {
                ((OpenOfferView) row).supportButton.performClick();
                // Runs what the click posted, so the fragment has chosen between the support form
                // and a dialog before the check below.
                shadowOf(Looper.getMainLooper()).idle();
                if (history.getSupportVisibility() == View.VISIBLE) {
                    System.out.println("  Support -> form: " + text(view, R.id.incomplete_offer_name) + ", "
                            + text(view, R.id.incomplete_offer_description) + ", " + text(view, R.id.incomplete_offer_transaction_payout)
                            + ", " + text(view, R.id.open_offer_incomplete_transaction_date));
                    // Returns the fragment to the list before the next row is handled.
                    history.showHistory();
                } else {
                    System.out.println("  Support -> dialog: " + text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
                    // Closes the dialog so it does not stay on screen while later rows are
                    // handled.
                    ShadowDialog.getLatestDialog().dismiss();
                }
            }
        }

        PreTaxIncomeFragment question = new PreTaxIncomeFragment();
        Bundle arguments = new Bundle();
        // "index" 4 and the three-question list are the arguments the fragment reads to label and
        // ask its question.
        arguments.putInt("index", 4);
        arguments.putStringArrayList("questions_list", new ArrayList<>(Arrays.asList(
                "How old are you?", "Are you a student?", "What is your yearly pre-tax income?")));
        question.setArguments(arguments);
        view = show(activity, question);
        System.out.println("== Pre-tax income question");
        printQuestion(view);

        view.findViewById(R.id.adscend_fragment_pretax_income_answerbtn).performClick();
        // The answer button starts AnswersListActivity for a result; the shadow records that
        // request instead of launching it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        AnswersListActivity answers = Robolectric.buildActivity(AnswersListActivity.class, request.intent).setup().get();
        // Assumes the answers screen's root layout has a text view at child 0 and the list at
        // child 1.
        ViewGroup answersLayout = (ViewGroup) ((ViewGroup) answers.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("AnswersListActivity: " + text(answersLayout.getChildAt(0)) + " "
                + request.intent.getStringArrayListExtra("data_source") + "; the user picks the third");
        ((ListView) answersLayout.getChildAt(1)).performItemClick(null, 2, 2);
        // Hands the answers screen's result code and intent back to the host activity as if it had
        // returned, which reaches the fragment's result handling.
        shadowOf(activity).receiveResult(request.intent, shadowOf(answers).getResultCode(), shadowOf(answers).getResultIntent());
        // Printed again to show the chosen answer, the continue button's new state and ApiClient's
        // preTaxIndex, which starts at -1.
        printQuestion(view);
        view.findViewById(R.id.adscend_fragment_pretax_income_continuebtn).performClick();
        // Each click should reach HostActivity's listener, which prints and records the call.
        view.findViewById(R.id.adscend_fragment_pretax_income_previousbtn).performClick();
    }

    private static View show(AppCompatActivity activity, Fragment fragment) {
        // commitNow attaches the fragment at once, so getView below returns its view instead of
        // null.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private static void printQuestion(View view) {
        System.out.println(text(view, R.id.adscend_fragment_pretax_income_questionno) + ": "
                + text(view, R.id.adscend_fragment_pretax_income_question));
        System.out.println("answer: " + text(view, R.id.adscend_fragment_pretax_income_answerbtn) + "; continue "
                + (view.findViewById(R.id.adscend_fragment_pretax_income_continuebtn).isEnabled() ? "enabled" : "disabled")
                + "; kept index " + ApiClient.getInstance().preTaxIndex);
    }

    private static CharSequence text(View view, int id) {
        return text(view.findViewById(id));
    }

    /**
     * Every id looked up through this method must name a TextView, or the cast throws
     * ClassCastException.
     */
    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
