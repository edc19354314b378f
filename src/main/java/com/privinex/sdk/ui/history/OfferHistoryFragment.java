/*
 * Shows the user's offer transactions in a list and, for open offers, a support form, by switching
 * between two containers in one inflated layout. onCreateView binds the views and calls
 * loadTransactions, whose callback either sets a TransactionAdapter on the list or shows an empty
 * message. The adapter draws rows with a non-empty clickId as open offers. Their support button
 * either opens the support container, filled by showTransactionDetail, or shows a dialog,
 * depending on the transaction's age. The send button runs validateSupportForm and then
 * sendSupportMessage, which builds a SupportRequest from the form fields and from
 * selectedTransaction. SupportTextWatcher clears or re-checks errors as each field changes.
 */
package com.privinex.sdk.ui.history;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.sdk.R;
import com.privinex.sdk.common.SdkUtils;
import com.privinex.sdk.rest.ApiClient;
import com.privinex.sdk.rest.callback.ResponseCallback;
import com.privinex.sdk.rest.model.Transaction;
import com.privinex.sdk.rest.request.SupportRequest;
import com.privinex.sdk.ui.OpenOfferView;
import com.privinex.sdk.ui.TransactionView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that displays information about offers that a user has completed or would like to
 * complete. This information is displayed using a {@link android.widget.ListView}. Items in the
 * {@link android.widget.ListView} can either be completed offers or open offers.
 * <p>
 *     No data is passed into this fragment as it fetches all the required data when onCreateView()
 *     is executed. See loadTransactions() method for the network call that retrieves the data.
 * </p>
 */
public class OfferHistoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag built from the runtime class's simple name, passed through the SDK's prefix helper.
     */
    private final String TAG = SdkUtils.withAdscendPrefix(getClass().getSimpleName());

    private ListView historyList;
    private TextView emptyMessageView;
    private ProgressBar progressBar;
    private RelativeLayout supportContainer;
    private RelativeLayout historyContainer;
    /**
     * Set only at the end of showTransactionDetail. sendSupportMessage reads the offer name, id,
     * click id and timestamp from it, so a transaction must be shown before the send button is
     * used.
     */
    private Transaction selectedTransaction;
    /**
     * The form's watchers from the last showTransactionDetail, taken off before the form is
     * emptied again, so that each field keeps one watcher and emptying it validates nothing.
     */
    private SupportTextWatcher nameWatcher, emailWatcher, messageWatcher;


    /**
     * Creates a new instance of the OfferHistoryFragment
     *
     * @return OfferHistoryFragment
     */
    public static OfferHistoryFragment newInstance() {
        return new OfferHistoryFragment();
    }

    /**
     * Sets the window's soft input mode to keep the keyboard visible, but only when the focus
     * request succeeds. Called when an error is cleared while the user types.
     */
    private void focusView(View v) {
        if (v.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Makes the field focusable in touch mode first, so that requestFocus can take effect in a
     * touch-driven screen. It then asks the input method manager for the keyboard. Used when
     * validation marks a field as wrong.
     */
    private void focusAndShowKeyboard(EditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fills the support page for one open offer and resets its form. It must run before any send,
     * because it is what sets selectedTransaction.
     */
    private void showTransactionDetail(final Transaction detailTransaction) {
        final TextView descriptionText = (TextView) getView().findViewById(R.id.incomplete_offer_description);
        final TextView payoutText = (TextView) getView().findViewById(R.id.incomplete_offer_transaction_payout);
        final TextView timeText = (TextView) getView().findViewById(R.id.open_offer_incomplete_transaction_date);
        final TextView offerNameText = (TextView) getView().findViewById(R.id.incomplete_offer_name);
        final EditText supportMessageInput = (EditText) getView().findViewById(R.id.support_message_input);
        final EditText supportEmailInput = (EditText) getView().findViewById(R.id.support_email_input);
        final EditText supportNameInput = (EditText) getView().findViewById(R.id.support_name_input);

        descriptionText.setText(detailTransaction.getDescription());
        offerNameText.setText(detailTransaction.getOfferName());
        // The old watchers come off before the fields are emptied. Otherwise setText("") would
        // fire afterTextChanged, and for the email and message fields that runs the whole form
        // validation on a fresh, empty form.
        supportNameInput.removeTextChangedListener(nameWatcher);
        supportEmailInput.removeTextChangedListener(emailWatcher);
        supportMessageInput.removeTextChangedListener(messageWatcher);
        supportMessageInput.setText("");
        supportEmailInput.setText("");
        supportNameInput.setText("");

        supportEmailInput.clearFocus();
        supportMessageInput.clearFocus();
        supportNameInput.clearFocus();

        // New watchers are attached only after the reset, so they react to the user's typing
        // alone.
        nameWatcher = new SupportTextWatcher(supportNameInput);
        emailWatcher = new SupportTextWatcher(supportEmailInput);
        messageWatcher = new SupportTextWatcher(supportMessageInput);
        supportNameInput.addTextChangedListener(nameWatcher);
        supportEmailInput.addTextChangedListener(emailWatcher);
        supportMessageInput.addTextChangedListener(messageWatcher);

        // Only the name and email layouts are reset here; the message layout's error state is left
        // as it was.
        clearEmailAndNameErrors();

        // A US-locale formatter with an explicit comma grouping separator gives the same text
        // whatever the device locale. For example, a currencyAdjustment of "1234.5" is shown as
        // "+1,234.5".
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(',');
        formatter.setDecimalFormatSymbols(symbols);

        /* Parse the currency adjustment and format it with grouping separators, e.g. '+10,000' */
        String formattedNumber = formatter.format(Double.parseDouble(detailTransaction.currencyAdjustment));
        String payoutTextString = "+" + formattedNumber;
        payoutText.setText(payoutTextString);

        /* Format the date into the format: "MM/dd/yyyy hh:mm:ss" */
        String date = SdkUtils.formatDateWithAmPm(detailTransaction.timestamp, "yyyy-MM-dd'T'HH:mm:ssZ", "MM/dd/yyyy hh:mm:ss");

        timeText.setText(date);
        // Stored last, once the page is filled, for sendSupportMessage to read.
        selectedTransaction = detailTransaction;
    }

    /**
     * Picks the dialog's content by comparing dialogType with the failure, success and
     * incomplete-offer string resources, so callers pass getString of one of those. Any other
     * value builds a dialog with no message or button.
     */
    private void showResultDialog(String dialogType) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog;

        if (dialogType.contentEquals(getString(R.string.failure))) {
            builder.setMessage(R.string.requesting_support_ticket_has_failed)
                    .setTitle(R.string.failure);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //Dismiss
                }
            });
        } else if (dialogType.contentEquals(getString(R.string.success))) {
            builder.setMessage(R.string.your_inquiry)
                    .setTitle(R.string.msg_sent);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only the success dialog's button does anything: it returns the screen to the
                    // history list.
                    setSupportVisible(false);
                }
            });
        } else if (dialogType.contentEquals(getString(R.string.incomplete_offer))) {
            builder.setMessage(R.string.some_offers_take_longer);
            builder.setPositiveButton(R.string.return_to_history, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        dialog = builder.create();

        // The dialog is not shown while the host activity is finishing.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Sets the two containers opposite to each other, so exactly one of support or history is
     * visible.
     */
    private void setSupportVisible(boolean visible) {
        if (visible) {
            supportContainer.setVisibility(View.VISIBLE);
            historyContainer.setVisibility(View.GONE);
        } else {
            supportContainer.setVisibility(View.GONE);
            historyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Support is offered once an open offer has waited 24 hours or more: 23 gives false and 24
     * gives true.
     */
    private boolean isAtLeastOneDayOld(int hours) {
        return hours >= 24;
    }

    /**
     * Shows the progress bar, then submits a request built from the three form fields and
     * selectedTransaction. The callbacks hide the bar and report the outcome through
     * showResultDialog.
     */
    private void sendSupportMessage() {
        progressBar.setVisibility(View.VISIBLE);

        final EditText supportNameInput = (EditText) getView().findViewById(R.id.support_name_input);
        final EditText supportEmailInput = (EditText) getView().findViewById(R.id.support_email_input);
        final EditText supportMessageInput = (EditText) getView().findViewById(R.id.support_message_input);
        final TextView offerNameText = (TextView) getView().findViewById(R.id.incomplete_offer_name);

        // An empty message is sent as the two-character text '' rather than as an empty value.
        String comments = supportMessageInput.getText().toString().isEmpty() ? "''" : supportMessageInput.getText().toString();
        SupportRequest request = new SupportRequest();

        request.name = supportNameInput.getText().toString();
        request.email = supportEmailInput.getText().toString();
        // The subject is fixed for every request from this form.
        request.subject = "missingcredits";
        request.message = comments;
        request.offerName = selectedTransaction.offerName;
        request.offerId = selectedTransaction.offerId;
        request.clickId = selectedTransaction.clickId;
        request.timestamp = selectedTransaction.timestamp;

        Log.d(TAG, "SENT: " + request.toString());

        ApiClient.getClient().submitSupport(request, ApiClient.API_KEY, ApiClient.API_SECRET,
                ApiClient.USER_ID, new ResponseCallback() {
            @Override
            public void onSuccess(int httpStatusCode, Object response) {
                // Only a 201 response hides the progress bar and reports success, and only while
                // the fragment is still attached.
                if (httpStatusCode == 201 && getContext() != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    showResultDialog(getString(R.string.success));
                }
            }

            @Override
            public void onFailure(int errorCode, Object response) {
                // The failure dialog appears only while the fragment is attached; the log line
                // runs either way.
                if (getContext() != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    showResultDialog(getString(R.string.failure));
                }
                Log.d(TAG, "Message sending failed: onFailure()");
            }
        });
    }

    /**
     * Goes through the form fields and ensures all the form rules are followed.
     * <p>
     *     Fields will be marked as incorrect and assigned a descriptive error message related to
     *     the problem. This will occur if a form rule is violated.
     * </p>
     *
     * Rules are as follows:
     * <br>
     * - The support name cannot be empty
     * <br>
     * - The support email cannot be empty
     * <br>
     * - The support email must be a valid email address
     * <br>
     * - The support comments field cannot have more than 200 characters
     *
     * @return true if all field are filled correctly or validation failed with an exception,
     * else false
     */
    private boolean validateSupportForm() {
        // parent is reused, each time pointing at the layout of the field being checked. The
        // checks run in form order and stop at the first failure, so only one error shows at a
        // time, and that field gets focus and the keyboard.
        TextInputLayout parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_name_layout);
        EditText supportNameInput = (EditText) getView().findViewById(R.id.support_name_input);
        EditText supportEmailInput = (EditText) getView().findViewById(R.id.support_email_input);
        EditText supportMessageInput = (EditText) getView().findViewById(R.id.support_message_input);

        try {
            /* Ensure that the name field is not empty */
            if (TextUtils.isEmpty(supportNameInput.getText().toString())) {
                parent.setErrorEnabled(true);
                parent.setError(getResources().getString(R.string.name_required));
                focusAndShowKeyboard(supportNameInput);
                return false;
            }
            parent.setErrorEnabled(false);

            /* Ensure that the email field is not empty */
            parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_email_layout);
            if (TextUtils.isEmpty(supportEmailInput.getText().toString())) {
                parent.setErrorEnabled(true);
                parent.setError(getResources().getString(R.string.email_required));
                focusAndShowKeyboard(supportEmailInput);
                return false;
            }
            parent.setErrorEnabled(false);

            /* Ensure that the email field contains a valid email. */
            if (!Patterns.EMAIL_ADDRESS.matcher(supportEmailInput.getText().toString()).matches()) {
                parent.setErrorEnabled(true);
                parent.setError(getResources().getString(R.string.valid_email_required));
                focusAndShowKeyboard(supportEmailInput);
                return false;
            }
            parent.setErrorEnabled(false);

            /* Ensure the message field has no more than 200 characters */
            parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_message_layout);
            // 200 characters pass; 201 fail.
            if (supportMessageInput.getText().toString().length() > 200) {
                parent.setErrorEnabled(true);
                parent.setError(getResources().getString(R.string.comments_should_not_be_greater));
                focusAndShowKeyboard(supportMessageInput);
                return false;
            }
            parent.setErrorEnabled(false);

            return true;

        } catch (Exception e) {
            Log.d(TAG, "" + e);
            // Counting an exception as a pass lets onClick go on to send.
            return true;
        }
    }

    /**
     * Used when a new transaction is shown, so errors from an earlier form don't carry over.
     */
    private void clearEmailAndNameErrors() {
        TextInputLayout email = (TextInputLayout) getView().findViewById(R.id.fragment_support_email_layout);
        TextInputLayout name = (TextInputLayout) getView().findViewById(R.id.fragment_support_name_layout);

        email.setErrorEnabled(false);
        name.setErrorEnabled(false);
    }

    /**
     * Called on each change to the name field. It drops the error without re-validating and keeps
     * focus on the field.
     */
    private void clearNameError() {
        TextInputLayout parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_name_layout);
        EditText supportNameInput = (EditText) getView().findViewById(R.id.support_name_input);

        parent.setErrorEnabled(false);
        focusView(supportNameInput);
    }

    /**
     * Runs the whole form validation on each message change. The message error is cleared here
     * only if every field passes. If an earlier field fails, focus and the keyboard move to that
     * field instead.
     */
    private void clearMessageError() {
        TextInputLayout parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_message_layout);
        EditText supportMessageInput = (EditText) getView().findViewById(R.id.support_message_input);

        if (validateSupportForm()) {
            parent.setErrorEnabled(false);
            focusView(supportMessageInput);
        }
    }

    /**
     * Same pattern as clearMessageError. Typing in the email field while the name is still empty
     * moves focus to the name field.
     */
    private void clearEmailError() {
        TextInputLayout parent = (TextInputLayout) getView().findViewById(R.id.fragment_support_email_layout);
        EditText supportEmailInput = (EditText) getView().findViewById(R.id.support_email_input);

        if (validateSupportForm()) {
            parent.setErrorEnabled(false);
            focusView(supportEmailInput);
        }
    }

    /**
     * Hide the support view and show the history view.
     */
    public void showHistory() {
        // Same effect as setSupportVisible(false).
        historyContainer.setVisibility(View.VISIBLE);
        supportContainer.setVisibility(View.GONE);
    }

    /**
     * Gets the current visibility of the support view.
     *
     * @return the current visibility of the support view
     */
    public int getSupportVisibility() {
        // This class only ever sets VISIBLE or GONE on the support container.
        return supportContainer.getVisibility();
    }

    /**
     * Sends a network request to fetch data about completed and open offers.
     */
    public void loadTransactions() {
        // The progress bar stays up until one of the callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        // fetch data for the adapter
        ApiClient.getClient().fetchTransactions(ApiClient.API_KEY, ApiClient.API_SECRET,
                ApiClient.USER_ID, new ResponseCallback() {
            @Override
            public void onSuccess(int httpStatusCode, Object response) {
                // getContext() is null once the fragment is detached, so a response that arrives
                // late touches no views.
                if (getContext() != null) {
                    // The cast takes it that fetchTransactions delivers a List of Transaction on
                    // success.
                    final List<Transaction> transactions = (List<Transaction>) response;

                    // A null or empty list hides the list view and shows the empty message instead
                    // of setting an adapter.
                    if (transactions != null && transactions.size() > 0) {
                        // The resource id 0 is never used, because getView inflates its own layout
                        // for each row type.
                        historyList.setAdapter(new TransactionAdapter(getContext(),
                                0, transactions));
                    } else {
                        historyList.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(int httpStatusCode, Object response) {
                Log.d(TAG, "loadTransactionHistory onFailure()");
                if (getContext() != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Only the send button is registered with this listener.
        if (viewId == R.id.support_send_btn) {
            if (validateSupportForm()) {
                sendSupportMessage();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it (false), since the fragment's host adds the
        // returned view.
        View v = inflater.inflate(R.layout.adscend_fragment_offer_history, container, false);

        historyList = (ListView) v.findViewById(R.id.fragment_offer_history_list);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_offer_history_progressbar);
        emptyMessageView = (TextView) v.findViewById(R.id.empty_message_text_view);
        supportContainer = (RelativeLayout) v.findViewById(R.id.support_container);
        historyContainer = (RelativeLayout) v.findViewById(R.id.offer_history_container);

        Button sendBtn = (Button) v.findViewById(R.id.support_send_btn);
        sendBtn.setOnClickListener(this);

        Log.d(TAG, "onCreateView");

        // Called last, because its callback uses the views bound above. Each new view creation
        // therefore fetches again.
        loadTransactions();

        return v;
    }

    /**
     * Two row kinds: type 1, an open offer drawn by OpenOfferView, for a transaction with a
     * non-empty clickId; type 0, a completed offer drawn by TransactionView, otherwise.
     */
    private class TransactionAdapter extends ArrayAdapter<Transaction> {

        List<Transaction> transactions;

        public TransactionAdapter(Context context, int resource, List<Transaction> transactions) {
            super(context, resource, transactions);
            this.transactions = transactions;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns (0 and 1), so the ListView keeps a
            // separate recycle pool for each.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A null clickId and an empty clickId both count as completed.
            if (transactions.get(position).clickId != null && !transactions.get(position).clickId.isEmpty()) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            switch (type) {
                case 0:
                    try {
                        TransactionView view = (TransactionView) convertView;
                        if (convertView != null && convertView.getTag().equals("open_offer")) {
                            convertView = null;
                        }

                        if (view == null) {
                            view = (TransactionView) LayoutInflater.from(getContext())
                                    .inflate(R.layout.adscend_list_item_transaction, parent,
                                            false);
                        }
                        view.setModel(getItem(position));
                        convertView = view;

                        // The tag records the row kind, which the tag checks read when this row
                        // comes back as convertView.
                        convertView.setTag("completed_offer");

                    } catch (ClassCastException e) {
                        Log.d("HistoryFragment", "Class cast exception" + e);
                    }
                    break;
                case 1:
                    try {
                        OpenOfferView view = (OpenOfferView) convertView;
                        if (convertView != null && convertView.getTag().equals("completed_offer")) {
                            convertView = null;
                        }

                        final Transaction transaction = getItem(position);
                        if (view == null) {
                            view =
                                    (OpenOfferView) LayoutInflater.from(getContext()).inflate(
                                            R.layout.adscend_list_item_open_offer, parent, false);
                        }
                        // A new click listener is set on each bind, so a recycled row acts on its
                        // current item, not on the one it showed before.
                        view.setModel(transaction);

                        view.supportButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Transaction clickedTransaction = getItem(position);

                                        // A young open offer gets the incomplete-offer dialog
                                        // instead of the support page.
                                        if (isAtLeastOneDayOld(clickedTransaction.hours)) {
                                            /* Show the support page */
                                            supportContainer.setVisibility(View.VISIBLE);
                                            // Same effect as setSupportVisible(true), done before
                                            // the page is filled.
                                            historyContainer.setVisibility(View.GONE);

                                            showTransactionDetail(clickedTransaction);
                                        } else {
                                            /* Show an incomplete offer pop up with return to history button */
                                            showResultDialog(getString(R.string.incomplete_offer));
                                        }
                                    }
                                }
                        );

                        convertView = view;
                        // Tagged so a later bind can tell that this recycled row is an open-offer
                        // row.
                        convertView.setTag("open_offer");

                    } catch (ClassCastException e) {
                        Log.d("HistoryFragment", "Class cast exception" + e);
                    }
                    break;
            }

            return convertView;
        }

    }

    /**
     * Holds the field it was made for, because afterTextChanged gets only the Editable and must
     * tell which field changed.
     */
    private class SupportTextWatcher implements TextWatcher {


        private View watchedView;

        private SupportTextWatcher(View view) {
            this.watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("", "");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("", "");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Matches the watched field's id to pick its handler. The name field only clears its
            // error, while the message and email fields re-run the whole validation.
            if (watchedView.getId() == R.id.support_name_input) {
                clearNameError();
            } else if (watchedView.getId() == R.id.support_message_input) {
                clearMessageError();
            } else if (watchedView.getId() == R.id.support_email_input) {
                clearEmailError();
            }
        }
    }
}
