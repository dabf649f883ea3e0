/*
 * Server reference to a sent message, pairing its message ID with the client hash.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class MessageRef {

    @SerializedName("messageID")
    public String messageId;

    @SerializedName("clientHash")
    public String clientHash;
}
