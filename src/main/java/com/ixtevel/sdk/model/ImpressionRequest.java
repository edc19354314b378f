/*
 * The JSON body of one impression report, as ImpressionTracker sends it. Each field is mapped to a
 * snake_case key through Gson's SerializedName, so renaming a Java field leaves the wire format
 * unchanged, but editing an annotation changes it. It is Serializable, so it can also travel
 * through Java serialization.
 */
package com.ixtevel.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class ImpressionRequest implements Serializable {
    @SerializedName("app_id")
    public String appId;

    @SerializedName("tool_id")
    public String toolId;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("offer_id")
    public int offerId;

    @SerializedName("watched")
    public int watched;

    @SerializedName("percent_watched")
    public int percentWatched;

    @SerializedName("quality")
    public String quality;

    @SerializedName("android_id")
    public String androidId;

    @SerializedName("advert_id")
    public String advertId;

    @SerializedName("instance_id")
    public String instanceId;

    @SerializedName("subids")
    public HashMap<String, String> subids;

    /**
     * Assigns all eleven fields straight from the arguments, in the order they are declared, with
     * no checks. The subids map is stored by reference, so later changes to the caller's map show
     * up in the JSON.
     */
    public ImpressionRequest(String appId, String toolId, String userId, int offerId, int watched, int percentWatched, String quality, String androidId, String advertId, String instanceId, HashMap<String, String> subids) {
        this.appId = appId;
        this.toolId = toolId;
        this.userId = userId;
        this.offerId = offerId;
        this.watched = watched;
        this.percentWatched = percentWatched;
        this.quality = quality;
        this.androidId = androidId;
        this.advertId = advertId;
        this.instanceId = instanceId;
        this.subids = subids;
    }
}
