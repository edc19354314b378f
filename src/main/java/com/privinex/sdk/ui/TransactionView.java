package com.privinex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.sdk.R;
import com.privinex.sdk.rest.model.Transaction;

/**
 * A completed offer's row of the offer history: the offer's name and its payout.
 */
public class TransactionView extends LinearLayout {

    public TransactionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(Transaction transaction) {
        ((TextView) findViewById(R.id.transaction_offer_name)).setText(transaction.getOfferName());
        ((TextView) findViewById(R.id.transaction_payout)).setText("+" + transaction.currencyAdjustment);
    }
}
