/*
 * Gson target wrapping the profile in a user-info reply.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class UserInfoResponse {

    @SerializedName("userInfo")
    public UserProfile userInfo;
}
