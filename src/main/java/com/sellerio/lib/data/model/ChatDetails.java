package com.sellerio.lib.data.model;

import static com.sellerio.sdk.utils.Preconditions.checkArgument;
import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * Bundles a chat with its related rows. The favorite chat and the settings may be null; the
 * require variants throw instead.
 */
public class ChatDetails {

    private FavoriteChat favoriteChat;
    private Chat chat;
    private User user;
    private Group extra;
    private Message settings;
    
    public ChatDetails(Chat chat, FavoriteChat favoriteChat, Message settings, User user, Group extra)
    {
        // At least one of user or extra must be present, and chat is mandatory.
        checkArgument(user != null || extra != null);
        this.chat = checkNotNull(chat);
        this.favoriteChat = favoriteChat;
        this.settings = settings;
        this.user = user;
        this.extra = extra;
    }

    public FavoriteChat getFavoriteChat() { return favoriteChat; }

    public FavoriteChat requireFavoriteChat() { return checkNotNull(favoriteChat); }

    public Chat getChat() { return chat; }

    public User getUser() { return user; }

    public Group getExtra() { return extra; }

    public Message getSettings() { return settings; }

    public Message requireSettings() { return checkNotNull(settings); }
}
