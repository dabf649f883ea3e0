/*
 * Supplies a contact's avatar data: the image from the user record, fallback text built by the
 * shared avatar loader, and an online flag taken from the presence services.
 */
package com.sellerio.lib.avatar;

import com.sellerio.lib.core.ContactManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.PresenceTracker;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

public class ContactAvatarSource2 implements AvatarSource {
    private final User contact;

    public ContactAvatarSource2(User contact) {
        this.contact = Preconditions.checkNotNull(contact);
    }

    public User getContact() {
        return contact;
    }

    @Override
    public Avatar getImage() {
        return contact.getAvatar();
    }

    @Override
    public AvatarModel getFallbackText() {
        CoreManager core = CoreManager.getInstance();
        return core.getAvatarLoader().fromTextData(contact);
    }

    @Override
    public Boolean getOnline() {
        CoreManager core = CoreManager.getInstance();
        ContactManager contactManager = core.getContactManager();
        PresenceTracker presenceTracker = core.getPresenceTracker();
        long myUid = core.requireSession().getUserId();
        // Three-valued result: the presence tracker decides for the signed-in user, the contact
        // manager for known contacts, and null means the status is unknown for anyone else.
        // requireSession runs before the branch, so a session is needed even for other contacts.
        return (contact.id == myUid) ? Boolean.valueOf(presenceTracker.isOnline()) :
                (contactManager.hasContact(contact.jid)) ? Boolean.valueOf(contactManager.isOnline(contact.jid)) : null;
    }
}
