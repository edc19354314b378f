/*
 * Runs OfferHistoryFragment against a local ApiServer that serves per-user transactions and
 * records support requests. setUp points ApiClient's static fields at that server. Each test loads
 * the fragment in the host activity and waits for the progress bar to hide. It then checks the
 * rows, the empty state, which rows open the support form, the form's validation order, and what
 * happens when a support request succeeds, is refused or fails. TestHost.await polls and runs the
 * main looper so the HTTP callbacks get delivered.
 */
package com.privinex.sdk.ui.history;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privinex.sdk.R;
import com.privinex.sdk.TestHost;
import com.privinex.sdk.rest.ApiClient;
import com.privinex.sdk.ui.OpenOfferView;
import com.privinex.sdk.ui.TransactionView;
import com.privinex.standin.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferHistoryFragmentTest {
    /**
     * api keeps the support requests the server accepted, so tests can check whether anything was
     * sent.
     */
    private ApiServer api;
    private HttpServer server;
    private OfferHistoryFragment fragment;
    private View view;

    @Before
    public void setUp() throws Exception {
        // The data belongs to user u. Row 0 has an empty clickId and row 1 none; row 2 has a
        // clickId and 24 hours with all the fields the form shows; row 3 has a clickId and 23
        // hours.
        JsonObject users = JsonParser.parseString("{u: [{offerName: 'Done', currencyAdjustment: '5', clickId: ''},"
                + "{offerName: 'Old', currencyAdjustment: '7'},"
                + "{offerName: 'Open', description: 'Try it', currencyAdjustment: '12000', timestamp: '2026-12-16T13:05:00-0500', clickId: 'c1', offerId: '9', hours: 24},"
                + "{offerName: 'New', currencyAdjustment: '1', clickId: 'c2', hours: 23}]}").getAsJsonObject();
        api = new ApiServer("key", "secret", users);
        // Port 0 lets the system choose a free port, which the next line reads back into the base
        // URL.
        server = api.start(0);
        ApiClient.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // These are static fields that every test shares, so they are reset here each time. The
        // key and secret must match the server's, or it refuses requests, as the failure test
        // shows.
        ApiClient.API_KEY = "key";
        ApiClient.API_SECRET = "secret";
        ApiClient.USER_ID = "u";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void load() throws InterruptedException {
        fragment = OfferHistoryFragment.newInstance();
        TestHost.show(fragment);
        view = fragment.getView();
        // The bar leaving VISIBLE marks the load as done; await gives up after 500 polls of 10 ms,
        // about five seconds.
        TestHost.await(() -> view.findViewById(R.id.fragment_offer_history_progressbar).getVisibility() != View.VISIBLE);
    }

    private View row(int position) {
        ListView list = (ListView) view.findViewById(R.id.fragment_offer_history_list);
        // Asks the adapter directly for the row view, so rows are checked whatever the list has
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    private void openForm() throws InterruptedException {
        // Row 2 is the open offer with 24 hours, the one whose support button opens the form.
        load();
        ((OpenOfferView) row(2)).supportButton.performClick();
    }

    private void fill(String name, String email, String message) {
        ((TextView) view.findViewById(R.id.support_name_input)).setText(name);
        ((TextView) view.findViewById(R.id.support_email_input)).setText(email);
        ((TextView) view.findViewById(R.id.support_message_input)).setText(message);
        // Each fill ends by pressing send, so every call runs validation and may send a request.
        view.findViewById(R.id.support_send_btn).performClick();
    }

    private CharSequence error(int layoutId) {
        return ((TextInputLayout) view.findViewById(layoutId)).getError();
    }

    private Dialog awaitDialog() throws InterruptedException {
        // Waits until the most recent dialog is showing, since the dialogs appear only after the
        // HTTP reply.
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private CharSequence message(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    private CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    @Test
    public void listsCompletedAndOpenOffersFromTheServer() throws Exception {
        load();
        // Rows from the transactions of user u.
        assertEquals(4, ((ListView) view.findViewById(R.id.fragment_offer_history_list)).getCount());
        // An empty or missing clickId makes a completed row, a non-empty one an open offer row.
        assertFalse(row(0) instanceof OpenOfferView);
        assertTrue(row(1) instanceof TransactionView && !(row(1) instanceof OpenOfferView));
        assertEquals("Open", text(row(2), R.id.transaction_offer_name).toString());
        assertTrue(row(3) instanceof OpenOfferView);
        // With rows present, the empty message is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.empty_message_text_view).getVisibility());
    }

    @Test
    public void noTransactionsShowsTheEmptyMessage() throws Exception {
        // The server has no transactions for this user.
        ApiClient.USER_ID = "nobody";
        load();
        assertEquals(View.VISIBLE, view.findViewById(R.id.empty_message_text_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fragment_offer_history_list).getVisibility());
    }

    @Test
    public void supportOpensTheFormFrom24HoursAndTheDialogBefore() throws Exception {
        load();
        ((OpenOfferView) row(3)).supportButton.performClick();
        // Below 24 hours the support button shows an explanatory dialog and the form stays hidden.
        assertEquals(fragment.getString(R.string.some_offers_take_longer), message(awaitDialog()).toString());
        assertEquals(View.GONE, fragment.getSupportVisibility());

        ((OpenOfferView) row(2)).supportButton.performClick();
        assertEquals(View.VISIBLE, fragment.getSupportVisibility());
        TextView name = (TextView) view.findViewById(R.id.support_name_input);
        // Opening the form again must not add another watcher to the name field, or each open
        // would stack listeners.
        int watchers = shadowOf(name).getWatchers().size();
        ((OpenOfferView) row(2)).supportButton.performClick();
        assertEquals(watchers, shadowOf(name).getWatchers().size());
        assertEquals("Open", text(view, R.id.incomplete_offer_name).toString());
        assertEquals("Try it", text(view, R.id.incomplete_offer_description).toString());
        // The payout 12000 is shown with grouping and a leading plus; the date goes through the
        // same AM/PM format as in SdkUtilsTest.
        assertEquals("+12,000", text(view, R.id.incomplete_offer_transaction_payout).toString());
        assertEquals("12/16/2026 01:05:00PM", text(view, R.id.open_offer_incomplete_transaction_date).toString());
    }

    @Test
    public void theFormChecksNameEmailFormatAndLengthInOrder() throws Exception {
        openForm();
        // Only the first failing field gets an error. Filling it clears that error, and the next
        // check (email present, email well formed, message length) is reported.
        fill("", "", "");
        assertEquals(fragment.getString(R.string.name_required), error(R.id.fragment_support_name_layout));
        fill("Ann", "", "");
        assertNull(error(R.id.fragment_support_name_layout));
        assertEquals(fragment.getString(R.string.email_required), error(R.id.fragment_support_email_layout));
        fill("Ann", "ann@", "");
        assertEquals(fragment.getString(R.string.valid_email_required), error(R.id.fragment_support_email_layout));
        // 201 characters is one over the limit; the success test sends exactly 200.
        fill("Ann", "ann@example.com", new String(new char[201]).replace('\0', 'x'));
        assertNull(error(R.id.fragment_support_email_layout));
        assertEquals(fragment.getString(R.string.comments_should_not_be_greater), error(R.id.fragment_support_message_layout));
        // Gives any request time to arrive, then confirms that no invalid form reached the server.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(api.supportRequests.isEmpty());
    }

    @Test
    public void aCreatedRequestShowsSuccessAndReturnsToTheHistory() throws Exception {
        openForm();
        fill("Ann", "ann@example.com", new String(new char[200]).replace('\0', 'x'));
        AlertDialog dialog = (AlertDialog) awaitDialog();
        assertEquals(fragment.getString(R.string.your_inquiry), message(dialog).toString());
        JsonObject sent = api.supportRequests.get(0);
        // The sent fields are the form values, a fixed subject, the open offer's data and
        // ApiClient.USER_ID.
        assertEquals("Ann|ann@example.com|missingcredits|Open|9|c1|2026-12-16T13:05:00-0500|u",
                String.join("|", sent.get("name").getAsString(), sent.get("email").getAsString(), sent.get("subject").getAsString(),
                        sent.get("offerName").getAsString(), sent.get("offerId").getAsString(), sent.get("clickId").getAsString(),
                        sent.get("timestamp").getAsString(), sent.get("userId").getAsString()));
        // After the reply the progress bar is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.fragment_offer_history_progressbar).getVisibility());
        // Confirming the success dialog hides the form and returns to the history.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, fragment.getSupportVisibility());
    }

    @Test
    public void aRefusedOrFailedRequestShowsFailureAndStaysOnTheForm() throws Exception {
        openForm();
        // A wrong secret makes the server refuse the request, which shows the same failure dialog
        // as a network error.
        ApiClient.API_SECRET = "wrong";
        fill("Ann", "ann@example.com", "");
        Dialog dialog = awaitDialog();
        assertEquals(fragment.getString(R.string.requesting_support_ticket_has_failed), message(dialog).toString());
        dialog.dismiss();
        // With the server stopped the request cannot connect at all; the form stays open for
        // another try.
        server.stop(0);
        view.findViewById(R.id.support_send_btn).performClick();
        assertEquals(fragment.getString(R.string.requesting_support_ticket_has_failed), message(awaitDialog()).toString());
        assertEquals(View.VISIBLE, fragment.getSupportVisibility());
        assertTrue(api.supportRequests.isEmpty());

        // The user leaves before the answer comes.
        view.findViewById(R.id.support_send_btn).performClick();
        // Removes the fragment while the third request is still pending.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // All three sends end in the failure log line, the last one after the fragment was
        // removed, so its callback still runs then.
        TestHost.await(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Message sending failed: onFailure()")).count() == 3);
    }
}
