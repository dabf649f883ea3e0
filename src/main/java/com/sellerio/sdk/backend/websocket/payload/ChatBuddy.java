/*
 * A chat participant with user ID, GUID and display name, as read from several chat replies.
 */
package com.sellerio.sdk.backend.websocket.payload;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ChatBuddy {

    @SerializedName("userID")
    public String userId;

    @SerializedName("GUID")
    public String guid;

    @SerializedName("displayName")
    public String displayName;

    /**
     * Keeps only buddies whose guid is neither null nor empty, since TextUtils.isEmpty is true for
     * both. For example, guids "a", "" and null leave just the first. test delegates to hasGuid.
     */
    public static ArrayList<ChatBuddy> filterWithGuid(Collection<ChatBuddy> buddies) {
        return CollectionUtils.filter(buddies, new CollectionUtils.Predicate<ChatBuddy>() {
            @Override
            public boolean test(ChatBuddy chatBuddy) {
                return hasGuid(chatBuddy);
            }
            public boolean hasGuid(ChatBuddy recipient) {
                return !TextUtils.isEmpty(recipient.guid);
            }
        });
    }

}
