/*
 * Gives access to favorite-chat rows and the chat views around them through a ContentResolver, and
 * the base DAO turns rows of the favorite-chat table into FavoriteChat objects. Three content
 * paths are kept: chatPath feeds the list loader, detailsPath feeds listDetails, and
 * favoriteChatPath receives counter updates. Lookups, deletes and resetNewMessageCount go through
 * the base class instead. After writing through these methods, callers can call notifyChanged so
 * observers of the table URI reload.
 */
package com.sellerio.lib.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.CursorTransformer;
import com.sellerio.lib.androidex.FilteredCursorLoader;
import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.lib.data.model.cursor.FavoriteChatProvider;
import com.sellerio.lib.data.model.cursor.FavoriteChatQuery;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.util.List;

public class ChatLoader extends EntityDao {

    private final TableContentPath chatPath;
    private final TableContentPath detailsPath;
    private final TableContentPath favoriteChatPath;

    public ChatLoader(Context context, TableUri uri, TableContentPath chatPath, TableContentPath detailspath, TableContentPath favoriteChatPath) {
        super(context, FavoriteChat.TABLE, uri);
        // Each path is checked for null here, so a missing path shows up when the loader is built
        // rather than inside a later query.
        this.chatPath = Preconditions.checkNotNull(chatPath);
        this.detailsPath = Preconditions.checkNotNull(detailspath);
        this.favoriteChatPath = Preconditions.checkNotNull(favoriteChatPath);
    }

    @Override
    protected ValuesBuilder fromCursor(Cursor cursor) {
        return parseFavoriteChat(cursor);
    }

    public CursorLoader createLoader() {
        Context context = getContext();
        final Uri chatUri = chatPath.getContentUri();
        FilteredCursorLoader loader = new FilteredCursorLoader(context, chatUri);
        // The loader wraps each cursor it delivers in FavoriteChatCursor before the caller sees
        // it, so consumers read favorite-chat rows out of the chat query.
        loader.setTransformer(new CursorTransformer() {
            @Override
            public Cursor transform(Cursor cursor) {
                return new FavoriteChatProvider.FavoriteChatCursor(cursor);
            }
        });
        return loader;
    }

    public FavoriteChat findFavoriteChat(long chatId) {
        // The key is qualified with the table name, unlike the bare chat_id used by the delete and
        // update methods.
        String key = "favorite_chat.chat_id";
        return (FavoriteChat) findByColumn(key, Long.toString(chatId));
    }

    public boolean deleteByChatId(long chatId) {
        // True when at least one row matched chat_id; deleting a chat that has no favorite row
        // returns false.
        return deleteByColumn("chat_id", "" + chatId) > 0;
    }

    public List<ChatDetails> listDetails() {
        Uri uri = detailsPath.getContentUri();
        ContentResolver resolver = getResolver();
        // A null projection asks for every column of the details view, and FavoriteChatQuery
        // converts the rows one by one.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return CursorUtils.readAll(cursor, new CursorUtils.ItemReader() {
            @Override
            public Object read(Cursor cursor) {
                return toChatDetails(cursor);
            }

            public ChatDetails toChatDetails(Cursor cursor) {
                return FavoriteChatQuery.fromCursor(cursor);
            }
        });
    }

    public boolean updateCounters(long chatId, Long lastReadMessageId, Long firstNewMessageId, Integer newMessagesCount) {
        // Null arguments are stored as SQL NULL rather than skipped, so passing null clears that
        // column for the chat.
        ContentValues values = new ContentValues(3);
        values.put("last_message_id", lastReadMessageId);
        values.put("first_new_message_id", firstNewMessageId);
        values.put("new_messages_increment", newMessagesCount);

        String where = "chat_id = ?";
        String[] whereArgs = {"" + chatId};
        Uri uri = favoriteChatPath.getContentUri();
        // Updates go to the favorite-chat path rather than the table URI; the result is true when
        // any row for the chat changed.
        int updated = getResolver().update(uri, values, where, whereArgs);
        return updated > 0;
    }

    public boolean resetNewMessageCount(long chatId) {
        // A fresh FavoriteChat serves only as a value holder: valuesFor copies just the two named
        // fields, so other columns of the row stay untouched.
        FavoriteChat favoriteChat = new FavoriteChat();
        favoriteChat.firstNewMsgId = null;
        favoriteChat.newMsgCount = 0;
        ContentValues values = favoriteChat.valuesFor(
                "first_new_msg_id",
                "new_msg_count");
        return updateWhere(
                "chat_id=?",
                new String[]{"" + chatId},
                values) > 0;
    }

    public void notifyChanged() {
        // Passing null as the observer means no registered observer of the table URI is left out
        // of the notification.
        Uri uri = getTableUri();
        getResolver().notifyChange(uri, null);
    }

    protected FavoriteChat parseFavoriteChat(Cursor cursor) {
        return FavoriteChat.fromCursor(cursor);
    }
}
