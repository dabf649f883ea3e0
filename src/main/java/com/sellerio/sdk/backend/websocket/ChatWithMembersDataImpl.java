/*
 * Extends the chat view with its member list, converting each raw member entry of the chat payload
 * into a ChatMemberDataImpl once, at construction, after the parent has checked the chat fields.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.ChatDataWithMembers;
import com.sellerio.sdk.backend.ChatMemberData;
import com.sellerio.sdk.backend.websocket.payload.ChatBuddy;
import com.sellerio.sdk.backend.websocket.payload.ChatInfo;
import com.sellerio.sdk.utils.CollectionUtils;

import java.util.Collection;

public class ChatWithMembersDataImpl extends ChatDataImpl implements ChatDataWithMembers {
    private final Collection<ChatMemberData> members;

    public ChatWithMembersDataImpl(ChatInfo chatInfo) {
        super(chatInfo);
        // The raw Transformer works on Object, so each element is cast to ChatBuddy; an element of
        // another type throws ClassCastException, and a member missing its guid or user id fails
        // in ChatMemberDataImpl.
        this.members = CollectionUtils.transform(
                chatInfo.users,
                new CollectionUtils.Transformer() {
                    @Override
                    public Object apply(Object o) {
                        return toChatMemberData((ChatBuddy) o);
                    }

                    public ChatMemberData toChatMemberData(ChatBuddy member) {
                        return new ChatMemberDataImpl(member);
                    }
                }
        );
    }

    @Override
    public Collection<ChatMemberData> getMembers() {
        return members;
    }
}
