/*
 * Turns a tap on a favorites row into a callback: openChat, which the base fragment calls on item
 * click, splits the row's ChatDetails into chat, user and group and hands them to the listener
 * given to setListener, instead of starting a chat screen.
 */
package com.sellerio.lib.activity.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.activity.favorites.FavoritesBaseFragment;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;

public class ChatClickHandler extends FavoritesBaseFragment {

    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, null, savedInstanceState);
    }

    @Override
    protected void openChat(ChatDetails details) {
        // With no listener set, a tap does nothing.
        if (listener != null) {
            Chat chat = details.getChat();
            User user = details.getUser();
            Group group = details.getGroup();
            listener.onItemClick(chat, user, group);
        }
    }
}
