/*
 * A plain holder grouping an offer, its video source, the ids and the subid map. It has no logic.
 */
package com.ixtevel.sdk.model;

import java.util.HashMap;

public class OfferConfig {
    public VideoOfferInfo offerInfo;
    public VideoSource videoSource;
    public String userId;
    public String appId;
    public String toolId;
    public HashMap<String, String> subids;

}
