/*
 * Socket event with a user ID and a status string. accept calls the visitor's overload for this
 * type.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class UserStatus extends SocketEvent {

    @SerializedName("userID")
    public String userId;

    @SerializedName("status")
    public String status;

    @Override
    public <TResult> TResult accept(EventVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
