/*
 * Records a conversation id together with four groups of ChatMember: members, admins, pending and
 * removed. Each group is wrapped in an unmodifiable view at construction, so code that reads it
 * through a getter cannot add or remove entries. The id is a plain long with no check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.ChatMember;

import java.util.Collection;
import java.util.Collections;

public class ConversationSnapshot {
    private final long id;
    private final Collection<ChatMember> members;
    private final Collection<ChatMember> admins;
    private final Collection<ChatMember> pending;
    private final Collection<ChatMember> removed;

    public ConversationSnapshot(long id, Collection<ChatMember> members, Collection<ChatMember> admins,
                                Collection<ChatMember> pending, Collection<ChatMember> removed) {
        this.id = id;
        // unmodifiableCollection throws NullPointerException when given null, so all four groups
        // must be non-null. The view also shows any later changes made to the caller's original
        // collection.
        this.members = Collections.unmodifiableCollection(members);
        this.admins = Collections.unmodifiableCollection(admins);
        this.pending = Collections.unmodifiableCollection(pending);
        this.removed = Collections.unmodifiableCollection(removed);
    }

    public long getId() {
        return id;
    }

    public Collection<ChatMember> getMembers() {
        return members;
    }

    public Collection<ChatMember> getAdmins() {
        return admins;
    }

    public Collection<ChatMember> getRemoved() {
        return removed;
    }

    public Collection<ChatMember> getPending() {
        return pending;
    }

}
