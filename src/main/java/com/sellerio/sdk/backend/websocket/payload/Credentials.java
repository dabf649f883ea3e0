/*
 * Temporary credentials read from a reply: a secret ID, an access ID and a session token.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class Credentials {

    @SerializedName("secretID")
    public String secretId;

    @SerializedName("accessID")
    public String accessId;

    @SerializedName("sessionToken")
    public String sessionToken;
}
