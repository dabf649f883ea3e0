package com.sellerio.lib.model;

import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.util.Preconditions2;

import java.util.Collection;

/**
 * Unlike ConversationSnapshot, the members collection is kept as passed, not wrapped read-only.
 */
public class MemberListSnapshot {
    private final long id;
    private final Collection<ChatMember> members;

    public MemberListSnapshot(long id, Collection<ChatMember> members) {
        this.id = id;
        this.members = Preconditions2.checkNotNull(members);
    }

    public long getId() {
        return id;
    }

    public Collection<ChatMember> getMembers() {
        return members;
    }
}
