/*
 * Merges per-member ciphertexts into the ciphertexts column of message rows. bulkInsert turns each
 * ContentValues into a SessionMessage, loads the stored ciphertexts of the messages concerned and
 * indexes them by member id, then applies each incoming entry as an insert or replace (text
 * present) or a removal (text null), and finally re-encodes and writes each message back, all
 * inside one transaction.
 */
package com.sellerio.lib.data.model.cursor;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.SessionMessage;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table handler for storing an array of ciphertexts for each message in the `ciphertexts` field.
 */
public class MessageCiphertextUpdate extends TableHandler {
    public MessageCiphertextUpdate(DbAccess db, TableContentPath path) {
        super(db, path);
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        registry.addUri(path.getAuthority(), path.getPath());
    }

    @Override
    public int bulkInsert(int uriCode, Uri uri, ContentValues[] values) {
        // All entries are converted before the transaction starts, and a null messageId makes
        // checkNotNull throw before any database work.
        List<SessionMessage> sessionMessages = new ArrayList<>(values.length);
        for (ContentValues messageMap : values) {
            sessionMessages.add(SessionMessage.fromValues(messageMap));
        }

        HashSet<Long> messageIds = CollectionUtils.mapToSet(
                sessionMessages, new Converter<SessionMessage, Long>() {
                    @Override
                    public Long convert(SessionMessage value) {
                        return Preconditions.checkNotNull(value.messageId);
                    }
                });

        SQLiteDatabase db = writableDb();
        db.beginTransaction();
        try {
            // First, build up existingMessages so that we can merge into it.
            android.support.v4.util.LongSparseArray<
                    Map<Long, SessionMessage>> existingMessages = new android.support.v4.util.LongSparseArray<>();
            // The set drops duplicate ids, so a message with several member entries is read once.
            String query = "SELECT _id, ciphertexts FROM message WHERE _id in ("
                    + TextUtils.join(",", messageIds) + ")";
            Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    long messageId = cursor.getLong(0);
                    String ciphertexts = cursor.getString(1);
                    // Messages whose ciphertexts column is null get no map here; they only get one
                    // if an incoming entry carries text.
                    if (ciphertexts != null) {
                        existingMessages.put(
                                messageId,
                                SessionMessage.indexByMemberId(
                                        Message.decodeSessionMessages(ciphertexts)));
                    }
                }
            } finally {
                cursor.close();
            }

            // Second, add the new messages into the dictionary.
            for (SessionMessage sessionMessage : sessionMessages) {
                long messageId = Preconditions.checkNotNull(sessionMessage.messageId);
                // Entries are applied in array order, so a later entry for the same message and
                // member wins: (message 7, member 3, text) followed by (message 7, member 3, null)
                // leaves member 3 absent.
                Map<Long, SessionMessage> indexedMessages = existingMessages.get(messageId);
                //inserting
                if (sessionMessage.text != null) {
                    if (indexedMessages == null) {
                        indexedMessages = new HashMap<>();
                        existingMessages.put(messageId, indexedMessages);
                    }
                    indexedMessages.put(sessionMessage.memberId, sessionMessage);
                } else if (indexedMessages != null) { //deleting
                    indexedMessages.remove(sessionMessage.memberId);
                }
            }

            // Then, write it into the table.
            for (int i = 0; i < existingMessages.size(); i++) {
                long messageId = existingMessages.keyAt(i);
                Map<Long, SessionMessage> indexedMessages = existingMessages.get(messageId);
                // An emptied map is stored as null rather than as an encoded empty list.
                String encodedCiphertexts = indexedMessages.isEmpty() ? null :
                        Message.encodeSessionMessages(indexedMessages.values());

                ContentValues messageValues = new ContentValues();
                messageValues.put("ciphertexts", encodedCiphertexts);
                db.update("message", messageValues, "_id = ?", new String[]{"" + messageId});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Returns 0 whatever was written.
        return 0;
    }
}
