package com.privinex.sdk.rest.request;

import com.google.gson.Gson;

/**
 * A support message about an offer; ApiClient sends it as this JSON text.
 */
public class SupportRequest {
    public String name;
    public String email;
    public String subject;
    public String message;
    public String offerName;
    public String offerId;
    public String clickId;
    public String timestamp;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
