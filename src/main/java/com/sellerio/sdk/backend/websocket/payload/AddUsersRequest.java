/*
 * Lists the user IDs to add to a chat. ApiClient.addChatUsers sends it as the body, while the chat
 * ID goes in params.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class AddUsersRequest {

    @SerializedName("users")
    public final Collection<String> users;

    public AddUsersRequest(Collection<String> users) {
        this.users = Preconditions.checkNotNull(users);
    }
}
