/*
 * Body for ApiClient.removeChatUsers listing the user IDs to remove. The chat ID travels
 * separately as a param, and the list passes through checkNotNull.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class RemoveUsersRequest {

    @SerializedName("users")
    public final Collection<String> users;

    public RemoveUsersRequest(Collection<String> users) {
        this.users = Preconditions.checkNotNull(users);
    }

}
