/*
 * Deletes expired messages and then refreshes each affected favorite chat's last message pointer.
 * MessageUri carries an optional chatId parameter to narrow both steps to one chat. deleteRows
 * builds a templated selection, fills in the current time, the session's default history duration
 * and the chat id, and runs the delete and the refresh in one transaction.
 */
package com.sellerio.lib.data.model.cursor;

import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;

import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

public class MessageProvider extends TableHandler {

    public MessageProvider(DbAccess dbAccess, MessageUri contentUri) {
        super(dbAccess, contentUri);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    // Deletes expired messages: ^1 is now, ^2 the default history duration, ^3 the chat id.
    @Override
    public int deleteRows(int code, Uri uri, String selection, String[] selectionArgs) {
        // parseChatId maps 0 or less to null, and null becomes 0 here. From then on, 0 means all
        // chats.
        Long chatIdParam = MessageUri.parseChatId(uri);
        long chatId = chatIdParam != null ? chatIdParam : 0;

        long historyDefault = CoreManager.getInstance().requireSession().getSettings().getHistoryDuration();

        // There are two expiry rules. A message that is not unread expires once creation_time plus
        // the chat's history_duration, or the session default when that is null, reaches now. A
        // read message with a destruction_timeout in seconds expires once last_changed_time plus
        // timeout*1000 reaches now. For example, 1,000,000 plus 30 seconds expires at 1,030,000.
        // Any caller selection is ANDed inside the subquery.
        selection = "_id IN ("
                + "SELECT message._id"
                + " FROM message"
                + " INNER JOIN chat ON chat._id = message.chat_id"
                + " WHERE ("
                    + "(message.creation_time + IFNULL(chat.history_duration, ^2) <= ^1"
                        + " AND message.read_status != 'in_unread'" + ")"
                    + "OR (message.destruction_timeout > 0"
                        + " AND message.last_changed_time"
                        + " + message.destruction_timeout * 1000 <= ^1"
                        + " AND message.read_status"
                            + " IN (" + "'in_read', " + "'out_read'" + ")" + ")"
                + ")"
                + (chatId > 0 ? " AND message.chat_id = ^3" : "")
                + (selection != null ? " AND " + selection : "")
                + ")";

        // expandTemplate replaces ^1, ^2 and ^3 with the time, the default duration and the chat
        // id. All three are numbers and are written directly into the SQL.
        selection = TextUtils.expandTemplate(
                selection,
                Long.toString(new DateTime().getMillis()),
                Long.toString(historyDefault),
                Long.toString(chatId)
        ).toString();

        SQLiteDatabase database = writableDb();
        int count;
        // The delete and the last-message refresh commit together, or neither does if either
        // throws.
        database.beginTransaction();
        try {
            count = database.delete("message", selection, selectionArgs);
            // The favorite chats are rewritten only when at least one message was deleted.
            if (count > 0) {
                updateLastMessage(chatId);
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * Sets each favorite's last_msg_id to its chat's newest visible message, or NULL when none is
     * left. A chatId of 0 uses WHERE 1 and updates every favorite.
     */
    private void updateLastMessage(long chatId) {
        String sql = "UPDATE favorite_chat"
                + " SET last_msg_id = "
                    + "(SELECT message._id"
                    + " FROM message"
                    + " WHERE message.chat_id"
                        + " = favorite_chat.chat_id"
                    + " AND message.invisible = 0"
                    + " ORDER BY message.creation_time"
                    + " DESC LIMIT 1)"
                + " WHERE " + (chatId > 0 ? "chat_id = " + chatId : "1");

        writableDb().execSQL(sql);
    }

    public static class MessageUri extends ContentPath {

        public MessageUri(String authority, String path) {
            super(authority, path);
        }

        /**
         * A null chat id is encoded as 0, which parseChatId reads as all chats.
         */
        public Uri buildChatUri(Long chatId) {
            return getContentUri().buildUpon()
                    .appendQueryParameter("chatId", Long.toString(chatId != null ? chatId : 0))
                    .build();
        }

        /**
         * A missing or non-numeric chatId parameter makes Long.valueOf throw, so every URI sent
         * here needs the parameter.
         */
        public static Long parseChatId(Uri uri) {
            String chatIdStr = uri.getQueryParameter("chatId");
            long chatId = Long.valueOf(chatIdStr);
            return chatId > 0 ? chatId : null;
        }

    }

}
