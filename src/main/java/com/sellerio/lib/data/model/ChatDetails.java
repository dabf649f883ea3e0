package com.sellerio.lib.data.model;

import static com.sellerio.sdk.utils.Preconditions.checkArgument;
import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * Bundles a chat with its related rows. The favorite chat and the last message may be null; the
 * require variants throw instead.
 */
public class ChatDetails {

    private FavoriteChat favoriteChat;
    private Chat chat;
    private User user;
    private Group group;
    private Message lastMessage;
    
    public ChatDetails(Chat chat, FavoriteChat favoriteChat, Message lastMessage, User user, Group group)
    {
        // At least one of user or group must be present, and chat is mandatory.
        checkArgument(user != null || group != null);
        this.chat = checkNotNull(chat);
        this.favoriteChat = favoriteChat;
        this.lastMessage = lastMessage;
        this.user = user;
        this.group = group;
    }

    public FavoriteChat getFavoriteChat() { return favoriteChat; }

    public FavoriteChat requireFavoriteChat() { return checkNotNull(favoriteChat); }

    public Chat getChat() { return chat; }

    public User getUser() { return user; }

    public Group getGroup() { return group; }

    public Message getLastMessage() { return lastMessage; }

    public Message requireLastMessage() { return checkNotNull(lastMessage); }
}
