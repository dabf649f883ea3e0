/*
 * Body for ApiClient.createSession carrying a GUID, which must pass checkNotEmpty rather than only
 * a null check.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class GuidRequest {

    @SerializedName("GUID")
    public final String guid;

    public GuidRequest(String guid) {
        this.guid = Preconditions.checkNotEmpty(guid);
    }
}
