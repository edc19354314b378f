package com.privinex.sdk.rest.model;

/**
 * One offer of the user's history, as the API sends it. An open offer has a non-empty clickId,
 * and hours counts the hours since it was started.
 */
public class Transaction {
    public String offerName;
    public String description;
    public String currencyAdjustment;
    public String timestamp;
    public String clickId;
    public String offerId;
    public int hours;

    public String getDescription() {
        return description;
    }

    public String getOfferName() {
        return offerName;
    }
}
