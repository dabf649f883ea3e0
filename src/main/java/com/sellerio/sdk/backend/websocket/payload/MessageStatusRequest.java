/*
 * Reports a status for one message. The message ID and the status pass through checkNotNull.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class MessageStatusRequest {

    @SerializedName("messageID")
    public final String messageId;

    @SerializedName("messageStatus")
    public final String status;

    @SerializedName("clientHash")
    public final String clientHash;

    /**
     * clientHash is never supplied separately. For example, ("m1", status) serializes with
     * messageID and clientHash both set to "m1".
     */
    public MessageStatusRequest(String messageId, String status) {
        this.messageId = Preconditions.checkNotNull(messageId);
        this.status = Preconditions.checkNotNull(status);
        // The message ID doubles as the client hash.
        this.clientHash = messageId;
    }
}
