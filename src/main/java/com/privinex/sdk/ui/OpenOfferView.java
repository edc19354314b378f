package com.privinex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.privinex.sdk.R;

/**
 * An open offer's row of the offer history: a transaction row with a support button.
 */
public class OpenOfferView extends TransactionView {
    public Button supportButton;

    public OpenOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        supportButton = (Button) findViewById(R.id.open_offer_support_btn);
    }
}
