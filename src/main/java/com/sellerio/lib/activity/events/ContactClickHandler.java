/*
 * Reports a picked contact to the ItemClickListener as the user argument, with chat and group
 * null; without a listener set the pick is ignored.
 */
package com.sellerio.lib.activity.events;

import com.sellerio.lib.activity.contacts.ContactSelectionBase;
import com.sellerio.lib.data.model.User;

public class ContactClickHandler extends ContactSelectionBase {

    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void openChat(User item) {
        if (listener != null) {
            listener.onItemClick(null, item, null);
        }
    }
}
