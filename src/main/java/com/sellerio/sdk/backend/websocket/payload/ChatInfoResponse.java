/*
 * Gson target wrapping one ChatInfo, read by ApiClient.parseChatInfo.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class ChatInfoResponse {

    @SerializedName("chatInfo")
    public ChatInfo chatInfo;
}
