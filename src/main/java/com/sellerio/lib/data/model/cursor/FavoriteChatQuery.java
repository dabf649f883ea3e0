/*
 * Runs one joined query over favorite_chat that returns, for each favorite, its chat, the chat's
 * user and group, and the chat's newest unread message, and unpacks one such row into a
 * ChatDetails. queryRows builds the SQL and fromCursor reads the columns back by fixed offsets, so
 * the SELECT order (favorite_chat, chat, user, group, message) must match the order and COLUMNS
 * lengths used in fromCursor. Only favorites whose first_new_msg_id is not null are returned.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table handler for a SQL query on the favorite_chat table that returns all required fields for
 * the UI at once. ChatDetails represents a single row.
 */
public class FavoriteChatQuery extends TableHandler {

    public FavoriteChatQuery(DbAccess db, TableContentPath path) {
        super(db, path);
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        registry.addUri(path.getAuthority(), path.getPath());
    }

    @Override
    public Cursor queryRows(int uriCode, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The message join picks at most one row per chat: the subquery takes the 'in_unread'
        // message with the largest creation_time. When a chat has none, the LEFT JOIN leaves the
        // message columns null, and SQLite sorts those nulls last under DESC. The caller's
        // selection is wrapped in parentheses so an OR inside it cannot bypass the
        // first_new_msg_id filter; projection and sortOrder are not used.
        String query = "SELECT "
                + "favorite_chat.*, "
                + "chat.*, "
                + "user.*, "
                + "`group`.*, "
                + "message.* "
                + "FROM favorite_chat "
                + "LEFT JOIN chat ON chat._id = favorite_chat.chat_id "
                + "LEFT JOIN message ON "
                + "message._id = (SELECT _id FROM message WHERE chat_id = chat._id AND read_status = 'in_unread' ORDER BY creation_time DESC LIMIT 1) "
                + "LEFT JOIN user ON user._id = chat.user_id "
                + "LEFT JOIN `group` ON `group`._id = chat.group_id "
                + "WHERE first_new_msg_id IS NOT NULL "
                + (selection != null && !selection.isEmpty() ? "AND (" + selection + ") " : "")
                + "ORDER BY message.creation_time DESC";
        SQLiteDatabase db = readableDb();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // A null cursor is replaced by an empty, zero-column cursor, so callers never receive
        // null.
        return cursor == null ? new MatrixCursor(new String[0], 0) : cursor;
    }

    /**
     * Reads the cursor's current row; columnOffset advances by each model's column count, so with
     * 5 favorite columns and 10 chat columns the chat starts at 5 and the user at 15.
     */
    public static ChatDetails fromCursor(Cursor cursor) {
        int columnOffset = 0;
        FavoriteChat favoriteChat = Preconditions.checkNotNull(
                FavoriteChat.fromCursor(cursor, columnOffset));
        columnOffset += FavoriteChat.COLUMNS.length;

        // A missing chat from the LEFT JOIN makes checkNotNull throw here, while user, group and
        // message are passed to ChatDetails as returned, without a null check.
        Chat chat = Preconditions.checkNotNull(Chat.fromCursor(cursor, columnOffset));
        columnOffset += Chat.COLUMNS.length;

        User user = User.fromCursor(cursor, columnOffset);
        columnOffset += User.columns.length;

        Group group = Group.fromCursor(cursor, columnOffset);
        columnOffset += Group.COLUMNS.length;

        Message message = Message.fromCursor(cursor, columnOffset);
        return new ChatDetails(chat, favoriteChat, message, user, group);
    }


}
