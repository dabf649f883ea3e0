/*
 * Gson target for the getUpdates reply, read by parseAppVersion. versionCode is a primitive int,
 * so a missing value reads as 0.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class AppVersion {

    @SerializedName("versionName")
    public String versionName;

    @SerializedName("versionCode")
    public int versionCode;

    @SerializedName("description")
    public String description;

    @SerializedName("downloadUrl")
    public String downloadUrl;

}
