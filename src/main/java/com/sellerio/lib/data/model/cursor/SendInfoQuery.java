/*
 * Loads, for the single message id carried in the URI, the message row, its chat row and one
 * string encoding the chat's members, and unpacks that row into a Batch. queryRows and fromCursor
 * share the column layout: all message columns, then all chat columns, then the encoded recipients
 * column. SendInfoUri writes the id as a messageId query parameter and getMessageId reads it back.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.Batch;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table handler for a SQL query on the message table that returns information needed for
 * sending. A Batch object represents the resulting row set.
 */
public class SendInfoQuery extends TableHandler {

    public SendInfoQuery(DbAccess db, SendInfoUri path) {
        super(db, path);
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        registry.addUri(path.getAuthority(), path.getPath());
    }

    /**
     * Unpacks the row set returned from queryRows()
     */
    public static Batch fromCursor(Cursor cursor) {
        Batch batch = new Batch();
        // Reads the cursor's current position without moving it, so the caller must place it on
        // the row first; with no rows the Batch keeps its default fields.
        if (cursor.getCount() != 0) {
            int columnOffset = 0;

            batch.message = Message.fromCursor(cursor, columnOffset);
            columnOffset += Message.COLUMNS.length;

            batch.chat = Chat.fromCursor(cursor, columnOffset);
            columnOffset += Chat.COLUMNS.length;

            String encodedRecipients = cursor.getString(columnOffset);

            // The string is null when the chat has no matching members, since GROUP_CONCAT over no
            // rows yields NULL, or when the LEFT JOIN found no chat; items then stays unset.
            if (encodedRecipients != null) {
                String[] recipientArray = encodedRecipients.split(";;");
                batch.items = new ArrayList<>();
                for (String encodedRecipient : recipientArray) {
                    // Each entry holds three fields in SELECT order: user_id, chat_member._id and
                    // guid, kept here as userId, memberId and guid. For example
                    // "5::12::a;;7::13::b" gives two items. No value may contain "::" or ";;".
                    String[] values = encodedRecipient.split("::");
                    long userId = Long.valueOf(values[0]);
                    long memberId = Long.valueOf(values[1]);
                    String guid = values[2];
                    batch.items.add(new Batch.Item(userId, memberId, guid));
                }
            }
        }

        return batch;
    }

    @Override
    public Cursor queryRows(int uriCode, Uri uri, String[] projection,
                            String selection, String[] selectionArgs, String sortOrder) {
        // The subquery matches chat_member rows by chat_key against chat.key and joins each
        // member's fields with '::' and members with ';;'. The message id is parsed as a long
        // before it is concatenated, so only a number reaches the SQL; projection, selection and
        // sortOrder are not used.
        String query = "SELECT message.*, chat.*,"
                + " (SELECT GROUP_CONCAT("
                + "user_id || '::' || _id || '::' || guid, ';;')"
                + " FROM chat_member WHERE chat_key = chat.key)"
                + "FROM message LEFT JOIN chat ON chat._id = message.chat_id"
                + " WHERE message._id = " + SendInfoUri.getMessageId(uri);
        SQLiteDatabase db = readableDb();
        return db.rawQuery(query, null);
    }

    public static class SendInfoUri extends ContentPath {
        public SendInfoUri(String authority) {
            super(authority, "messages/send-info");
        }

        @Override
        public Uri getItemUri(long messageId) {
            // The id goes into a query parameter, not the path, so the content path itself stays
            // the same for every message.
            return super.getContentUri()
                    .buildUpon()
                    .appendQueryParameter("messageId",  "" + messageId)
                    .build();
        }

        public static long getMessageId(Uri uri) {
            // Throws if the parameter is missing (checkNotNull) or not a valid long
            // (NumberFormatException).
            return Long.valueOf(
                    Preconditions.checkNotNull(
                            uri.getQueryParameter("messageId")));
        }
    }
}
