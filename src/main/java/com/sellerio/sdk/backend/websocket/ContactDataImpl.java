/*
 * Wraps a contact payload, requiring the payload and its contact id, and builds the avatar and
 * presence views once so the getters return the same objects on each call.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.AvatarData;
import com.sellerio.sdk.backend.ContactData;
import com.sellerio.sdk.backend.Presence;
import com.sellerio.sdk.backend.websocket.payload.Contact;
import com.sellerio.sdk.utils.Preconditions;

public class ContactDataImpl implements ContactData {
    private final Contact contactInfo;
    private final AvatarData avatar;
    private final Presence presence;

    public ContactDataImpl(Contact contact) {
        Preconditions.checkNotNull(contact);
        Preconditions.checkNotNull(contact.contactId);
        this.contactInfo = contact;
        // Without an avatar in the payload the avatar stays null, so getAvatar callers must handle
        // null.
        this.avatar = this.contactInfo.avatar != null ? new AvatarDataImpl(this.contactInfo.avatar) : null;
        // Presence is always built, from the payload's presence value.
        this.presence = new PresenceImpl(this.contactInfo.presence);
    }

    @Override
    public String getUserId() {
        return this.contactInfo.contactId;
    }

    @Override
    public String getName() {
        return this.contactInfo.displayName;
    }

    @Override
    public AvatarData getAvatar() {
        return this.avatar;
    }

    @Override
    public Presence getPresence() {
        return this.presence;
    }
}
