/*
 * Sets last_sent_index and target_sent_index on every chat_member row of one chat from values
 * packed into a URI; content values and selection are not used. buildUri stores the chat id, the
 * target index and a ';'-joined id list as query parameters, and updateRows reads them back and
 * runs one UPDATE.
 */
package com.sellerio.lib.data.model.cursor;

import android.content.ContentValues;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.lib.util.Strings;

import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Provider for updating last_sent_index and target_sent_index in the chat_member table.
 * To use, call update() with a URI created by a call to buildUri().
 *
 * The content values are ignored.
 */
public class SentIndexUpdate extends TableHandler {

    public SentIndexUpdate(DbAccess db, SentIndexUri table) {
        super(db, table);
    }

    @Override
    public int updateRows(int uriCode, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SentIndexUri sentIndexUri = (SentIndexUri) getTable();

        long chatId = sentIndexUri.getChatId(uri);
        long targetSentIndex = sentIndexUri.getTargetSentIndex(uri);

        // All column references read the old row values, so the first WHEN sees the previous
        // target. With T = 10: rows whose old target_sent_index is below 9 get last_sent_index 9;
        // otherwise rows whose _id is in the list get 10; others keep last_sent_index, or 9 if it
        // was null. A null old target fails the first test and falls through. Every row then gets
        // target_sent_index 10.
        String query = " UPDATE " + "chat_member" + " SET"
                + "    " + "last_sent_index" + " = CASE"
                + "        WHEN "+ "target_sent_index"
                + " < " + (targetSentIndex - 1)
                + " THEN " + (targetSentIndex - 1)
                + "        WHEN " + "_id"
                + " IN (" + Strings.joinLongs(",", sentIndexUri.getSentGuids(uri))
                + ") THEN " + targetSentIndex
                + "        ELSE ifnull(" + "last_sent_index"
                + ", " + (targetSentIndex - 1) + ")"
                + " END,"
                + "    " + "target_sent_index"
                + " = " + targetSentIndex
                + " WHERE " + "chat_id" + " = " + chatId;
        SQLiteDatabase db = writableDb();
        db.execSQL(query);

        // Returns 0 whatever number of rows changed.
        return 0;
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        registry.addUri(path.getAuthority(), path.getPath());
    }

    public static class SentIndexUri extends ContentPath {
        public SentIndexUri(String authority) {
            super(authority, "chat_members/update_sent_index");
        }

        public Uri buildUri(long chatId, long targetSentIndex, Collection<Long> sentGuids) {
            String strChatId = Long.toString(chatId);
            String strTargetSentIndex = Long.toString(targetSentIndex);
            // getSentGuids splits on the same ';', and an empty parameter becomes an empty array.
            String strSentGuids = Strings.joinIterable(";", sentGuids);

            return getContentUri()
                .buildUpon()
                .appendQueryParameter("chat_id", strChatId)
                .appendQueryParameter("target_sent_index", strTargetSentIndex)
                .appendQueryParameter("sent_guids", strSentGuids)
                .build();
        }

        public long getChatId(Uri uri) {
            // Long.valueOf throws NumberFormatException when the parameter is missing or not
            // numeric; getTargetSentIndex behaves the same.
            return Long.valueOf(uri.getQueryParameter("chat_id"));
        }

        public long getTargetSentIndex(Uri uri) {
            return Long.valueOf(uri.getQueryParameter("target_sent_index"));
        }

        public long[] getSentGuids(Uri uri) {
            String sentGuids = uri.getQueryParameter("sent_guids");

            // The parameter must be present, as buildUri always adds it; a null value would fail
            // on isEmpty.
            if (!sentGuids.isEmpty()) {
                return ArrayUtils.toLongArray(sentGuids.split(";"));
            } else {
                return new long[0];
            }
        }
    }
}
