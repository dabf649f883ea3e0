/*
 * Builds and inserts a new chat record, either from an unsaved Chat passed in or from an empty
 * one. build requires a key for a group chat and a user id otherwise. It stamps the OTR reset time
 * if it is unset, then inserts through ChatDao on a worker thread.
 */
package com.sellerio.lib.chatstate;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.error.StorageException;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

public class ChatBuilder {
    private final Chat chat;

    public ChatBuilder() {
        this(null);
    }


    public ChatBuilder(Chat pendingChat) {
        if (pendingChat != null) {
            // An id of 0 marks a chat that is not yet stored; chats that are already saved are
            // rejected.
            Preconditions.checkArgument(pendingChat.id == 0);
            chat = pendingChat;
        } else {
            chat = new Chat();
        }
    }

    public ChatBuilder setUserId(long userId) {
        Preconditions.checkArgument(userId > 0);
        chat.userId = userId;
        return this;
    }

    public Chat build() throws StorageException {
        MainThread.assertNotMainThread();

        if (chat.groupId != null) {
            Preconditions.checkNotNull(chat.key);
        } else {
            Preconditions.checkState(chat.userId != null);
        }

        if (chat.otrResetTime == 0) {
            chat.otrResetTime = System.currentTimeMillis();
        }

        ChatDao chatDao = CoreManager.getInstance().getChatDao();
        android.net.Uri createdChat = chatDao.insert(chat);
        // A null URI from insert means the row was not created.
        if (createdChat != null) {
            return chat;
        } else {
            throw new StorageException();
        }
    }

}
