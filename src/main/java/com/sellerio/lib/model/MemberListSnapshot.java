/*
 * Pairs an id with a collection of ChatMember that passes through checkNotNull. Unlike
 * ConversationSnapshot, it does not wrap the collection in an unmodifiable view.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class MemberListSnapshot {
    private final long id;
    private final Collection<ChatMember> members;

    public MemberListSnapshot(long id, Collection<ChatMember> members) {
        this.id = id;
        this.members = Preconditions.checkNotNull(members);
    }

    public long getId() {
        return id;
    }

    public Collection<ChatMember> getMembers() {
        return members;
    }
}
