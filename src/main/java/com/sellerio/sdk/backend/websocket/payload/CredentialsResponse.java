/*
 * Gson target wrapping the credentials in a getAmazonCredentials reply.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class CredentialsResponse {

    @SerializedName("credentials")
    public Credentials credentials;
}
