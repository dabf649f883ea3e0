/*
 * Avatar source for a group. Its image and fallback are both an initials model that the app's
 * avatar loader rebuilds on each call, and it reports offline.
 */
package com.sellerio.lib.avatar;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Group;
import com.sellerio.sdk.utils.Preconditions;

public class ContactAvatarSource implements AvatarSource {

    private final Group contact;

    public ContactAvatarSource(Group values) {
        this.contact = Preconditions.checkNotNull(values);
    }

    @Override
    public Avatar getImage() {
        return getFallbackText();
    }

    @Override
    public AvatarModel getFallbackText() {
        return CoreManager.getInstance().getAvatarLoader().fromContactData(contact);
    }

    @Override
    public Boolean getOnline() {
        // Never null, but bindContact disables presence, so no badge is shown.
        return false;
    }
}
