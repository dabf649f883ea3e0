/*
 * Callback shared by the three click handlers; any argument a handler lacks arrives null.
 */
package com.sellerio.lib.activity.events;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;

public interface ItemClickListener {

    void onItemClick(Chat chat, User user, Group group);
}
