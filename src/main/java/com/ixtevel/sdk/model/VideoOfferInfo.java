/*
 * The Gson-mapped description of an offer: an integer offer id plus redirect URL, video end type
 * and end page strings.
 */
package com.ixtevel.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoOfferInfo implements Serializable {
    @SerializedName("offer_id")
    public int offerId;

    @SerializedName("redirect_url")
    public String redirectUrl;

    @SerializedName("video_end_type")
    public String videoEndType;

    @SerializedName("end_page")
    public String endPage;
}
