package com.sellerio.lib.data.model.cursor;

import android.content.ContentValues;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.util.Strings;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Table handler for updating the state of one or more FavoriteChat records. A single call
 * supports updates to one or more fields: last_message_id, first_new_message_id,
 * and new_messages_increment, a delta applied to the new message count.
 */
public class FavoriteChatUpdate extends TableHandler {
    public FavoriteChatUpdate(DbAccess db, TableContentPath path) {
        super(db, path);
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        registry.addUri(path.getAuthority(), path.getPath());
    }

    /**
     * Returns the number of favorite_chat rows changed. Null values, or values with no usable
     * field, change nothing and return 0.
     */
    @Override
    public int updateRows(int uriCode, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            return 0;
        }

        Integer newMessagesIncrement =
                values.getAsInteger("new_messages_increment");
        // An increment of 0 would leave the count unchanged, so it is treated like an absent
        // field.
        if (newMessagesIncrement != null && newMessagesIncrement == 0) {
            newMessagesIncrement = null; // Treat as no-op
        }
        Long lastMessageId = values.getAsLong("last_message_id");
        Long firstNewMessageId = values.getAsLong("first_new_message_id");

        if (newMessagesIncrement == null && lastMessageId == null && firstNewMessageId == null) {
            return 0; // Nothing to do, so avoid generating a SQL syntax error
        }

        SQLiteDatabase db = writableDb();
        SQLiteStatement updateStmt = null;
        // MAX(..., 0) keeps the count from going negative: a count of 2 with an increment of -5
        // becomes 0.
        try {
            // newMessagesIncrement is a delta to the current value, so it is applied with a
            // SQL expression.  ("SET new_msg_count=3" does not work!)
            //
            // Each part is null when its value is absent; only the non-null parts are joined.
            String newMessageIncrementSql = newMessagesIncrement != null
                    ? "new_msg_count" + "="
                    + "MAX("
                    + "new_msg_count"
                    + "+" + newMessagesIncrement + ", 0)"
                    : null;
            // A positive lastMessageId is written as is. Zero or negative concatenates as null and
            // clears last_msg_id.
            String connectionSettingsSql = lastMessageId != null
                    ? "last_msg_id" + "=" +
                    ((lastMessageId > 0) ? lastMessageId : null) : null;
            // IFNULL keeps an existing first_new_msg_id, so only the first new message after a
            // clear is recorded. Zero or negative clears it.
            String firstNewMessageIdSql = firstNewMessageId != null
                    ? "first_new_msg_id" + "=" +
                    ((firstNewMessageId > 0) ? "IFNULL("
                            + "first_new_msg_id" + ","
                            + firstNewMessageId + ")" : "null") : null;
            String update = "UPDATE " + "favorite_chat" + " SET "
                    + Strings.joinNonEmpty(",", newMessageIncrementSql,
                    connectionSettingsSql, firstNewMessageIdSql)
                    + (selection != null ? " WHERE " + selection : "");
            updateStmt = db.compileStatement(update);
            // Arguments are bound as strings, one per placeholder in selection, in order.
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    updateStmt.bindString(i + 1, selectionArgs[i]);
                }
            }

            int numRows = updateStmt.executeUpdateDelete();
            // Listeners on the group URI are notified, and only when a row actually changed.
            if (numRows > 0) {
                Uri groupUri =
                        CoreManager.getInstance().getChatLoader().getUri().getContentUri();
                resolver().notifyChange(groupUri, null);
            }
            return numRows;
        } finally {
            if (updateStmt != null) {
                updateStmt.close();
            }
        }
    }
}
