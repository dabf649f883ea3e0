/*
 * Lists favorite chats with their chat, user, group and last message in one raw query, newest
 * activity first. Any caller selection becomes the WHERE clause, while projection and sortOrder
 * are ignored. The cursor watches the chat loader's content URI. toFavoriteChat splits a row back
 * into model objects by column offsets, and FavoriteChatCursor applies it to the current row.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.ChatDetailsCursor;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;

public class FavoriteChatProvider extends TableHandler {

    public FavoriteChatProvider(DbAccess dbAccess, TableContentPath contentUri) {
        super(dbAccess, contentUri);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The LEFT JOIN keeps favorites that have no last message, while the INNER JOIN drops
        // favorites whose chat row is missing. The SELECT order must match the order
        // toFavoriteChat reads.
        String sql = "SELECT favorite_chat.*, chat.*, user.*, `group`.*, message.* "
                + "FROM favorite_chat "
                + "LEFT JOIN message ON message._id = favorite_chat.last_msg_id"
                + " INNER JOIN chat ON chat._id = favorite_chat.chat_id"
                + " LEFT JOIN user ON user._id = chat.user_id"
                + " LEFT JOIN `group` ON `group`._id = chat.group_id "
                + (!TextUtils.isEmpty(selection) ? "WHERE " + selection + " " : " ")
                + "ORDER BY message.creation_time DESC";
        Cursor cursor = readableDb().rawQuery(sql, selectionArgs);
        // A missing result is replaced by an empty cursor, so callers never get null.
        if (cursor == null) {
            cursor = new MatrixCursor(new String[0], 0);
        }
        // Changes reported on the chat content URI notify this cursor's observers.
        Uri chatContentUri = CoreManager.getInstance().getChatLoader().getUri().getContentUri();
        cursor.setNotificationUri(resolver(), chatContentUri);
        return cursor;
    }

    // Columns are laid out as favorite_chat, chat, user, group, message.
    public static ChatDetails toFavoriteChat(Cursor cursor) {
        // Each block starts where the previous one ends, at the sum of the earlier COLUMNS
        // lengths. If a table's real column count differs from its COLUMNS array, every later
        // offset shifts.
        int basePos = 0;

        // Only the favorite and the chat are checked for null. User, group and message come from
        // LEFT JOINs and are passed on unchecked.
        FavoriteChat favoriteChat = Preconditions.checkNotNull(FavoriteChat.fromCursor(cursor, basePos));
        basePos += FavoriteChat.COLUMNS.length;

        Chat chat = Preconditions.checkNotNull(Chat.fromCursor(cursor, basePos));
        basePos += Chat.COLUMNS.length;

        User user = User.fromCursor(cursor, basePos);
        basePos += User.columns.length;

        Group group = Group.fromCursor(cursor, basePos);
        basePos += Group.COLUMNS.length;

        Message last = Message.fromCursor(cursor, basePos);

        return new ChatDetails(chat, favoriteChat, last, user, group);
    }

    /**
     * Lets a list cursor hand out ChatDetails for its current row by applying toFavoriteChat.
     */
    public static class FavoriteChatCursor extends ChatDetailsCursor {

        public FavoriteChatCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public ChatDetails getDetails() {
            // Returns null when CursorUtils.isValid rejects the wrapped cursor.
            Cursor cursor = getWrappedCursor();
            return CursorUtils.isValid(cursor)
                    ? toFavoriteChat(cursor)
                    : null;
        }

    }

}
