/*
 * Gson model of a message status update. messageIDStatus fills status as a raw string, and
 * MessageStatusParser maps such strings to MessageStatus values; getId returns messageId.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class MessageStatusEvent implements Identifiable {
    @SerializedName( value = "messageID" )
    public String messageId;

    @SerializedName( value = "type" )
    public String type;

    @SerializedName( value = "recipient" )
    public String recipient;

    @SerializedName( value = "messageIDStatus" )
    public String status;

    @Override
    public String getId() {
        return messageId;
    }
}
