/*
 * Gson target for an error reply, holding the server's error string.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("error")
    public String error;
}
