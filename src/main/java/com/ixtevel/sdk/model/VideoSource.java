/*
 * The Gson-mapped video file entry: its url, a quality label and an integer duration.
 */
package com.ixtevel.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoSource implements Serializable {
    @SerializedName("url")
    public String url;

    @SerializedName("quality")
    public String quality;

    @SerializedName("duration")
    public int duration;
}
