/*
 * Body for ApiClient.createChat with the chat name, user IDs and user limit.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class ChatCreateRequest {

    @SerializedName("chatName")
    public final String chatName;

    @SerializedName("users")
    public final Collection<String> users;

    @SerializedName("userLimit")
    public final int userLimit;

    /**
     * The name and users pass through checkNotNull. userLimit is a primitive int, so it is always
     * serialized, including 0.
     */
    public ChatCreateRequest(String name, Collection<String> users, int userLimit) {
        this.chatName = Preconditions.checkNotNull(name);
        this.users = Preconditions.checkNotNull(users);
        this.userLimit = userLimit;
    }
}
