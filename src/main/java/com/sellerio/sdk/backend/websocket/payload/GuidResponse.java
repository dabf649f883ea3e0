/*
 * Gson target for a reply holding a single GUID, read by ApiClient.parseGuid.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class GuidResponse {

    @SerializedName("GUID")
    public String guid;
}
