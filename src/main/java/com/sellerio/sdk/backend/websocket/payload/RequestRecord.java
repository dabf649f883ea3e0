/*
 * A request record read from JSON text with its method, URI, client ID and status code. Its body
 * is kept as a raw JsonElement for a later typed parse.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class RequestRecord {

    @SerializedName("method")
    public String method;

    @SerializedName("uri")
    public String uri;

    @SerializedName("clientID")
    public String clientId;

    @SerializedName("status")
    public int statusCode;

    @SerializedName("body")
    public JsonElement body;
}
