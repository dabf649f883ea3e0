/*
 * Gson target for the list of users that a reply reports as added to a chat.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddedUsersResponse {

    @SerializedName("addedUsers")
    public List<ChatBuddy> addedUsers;
}
