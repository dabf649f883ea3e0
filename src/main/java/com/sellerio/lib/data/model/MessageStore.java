/*
 * Reads and changes chat messages through a ContentResolver. Plain lookups build a selection and
 * hand it to the EntityDao helpers. The other paths go through extra content URIs: search,
 * ciphertext bulk inserts, a chat-scoped message delete and per-message send info. The mark-read
 * path runs in a fixed chain: markChatRead or markMessagesRead, then markUnreadAsRead, then
 * queryAndMarkRead. It returns the affected rows as they were read just before the update.
 * deleteChatMessages also resets the chat's FavoriteChat entry so that it no longer points at
 * removed rows.
 */
package com.sellerio.lib.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.sellerio.lib.androidex.CursorTransformer;
import com.sellerio.lib.androidex.FilteredCursorLoader;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.lib.data.model.cursor.MessageProvider.MessageUri;
import com.sellerio.lib.data.model.cursor.SearchProvider.SearchResultCursor;
import com.sellerio.lib.data.model.cursor.SearchProvider.SearchUri;
import com.sellerio.lib.data.model.cursor.SendInfoQuery;
import com.sellerio.lib.data.model.cursor.SendInfoQuery.SendInfoUri;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.sdk.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import bolts.Task;

/**
 * Message table access, plus the extra content paths used for search, ciphertext updates,
 * expiry deletes and send info.
 */
public class MessageStore extends EntityDao {

    /**
     * The constructor requires all four content paths to be non-null. Each one serves a single
     * group of methods: search loading, ciphertext inserts, chat deletes and send info.
     */
    private final SearchUri searchUri;
    private final TableContentPath ciphertextsUri;
    private final MessageUri messageUri;
    private final SendInfoUri sendInfoUri;

    public MessageStore(Context context, TableUri tableUri, TableContentPath ciphertextsUri, SearchUri searchUri, MessageUri messageUri, SendInfoUri sendInfoUri) {
        super(context, Message.TABLE, tableUri);
        this.ciphertextsUri = Preconditions.checkNotNull(ciphertextsUri);
        this.searchUri = Preconditions.checkNotNull(searchUri);
        this.messageUri = Preconditions.checkNotNull(messageUri);
        this.sendInfoUri = Preconditions.checkNotNull(sendInfoUri);
    }

    /**
     * The chat id is concatenated into the selection. The result is null when the resolver returns
     * no cursor.
     */
    public Collection<Message> markChatRead(final long chatId) {
        return markUnreadAsRead("chat_id=" + chatId);
    }

    /**
     * Ids are comma-joined into an IN list, for example [3, 7] gives "_id IN (3,7)".
     */
    public Collection<Message> markMessagesRead(final Collection<Long> messageIds) {
        String delimited = TextUtils.join(",", messageIds);
        return markUnreadAsRead("_id IN (" + delimited + ")");
    }

    private Collection<Message> markUnreadAsRead(final String where) {
        // Only rows still marked 'in_unread' are matched, so messages that are already read are
        // neither returned nor rewritten.
        String selection = where + " AND "
                + "read_status='in_unread'";
        ContentValues values = new ContentValues(2);
        values.put("read_status", "in_read");
        // Setting last_changed_time to now matters: MessageProvider's destruction_timeout rule
        // counts from this time, so marking a message read starts that countdown.
        values.put("last_changed_time", System.currentTimeMillis());
        return queryAndMarkRead(selection, null, values);
    }

    // Reads the matching rows first, then marks them as read.
    private Collection<Message> queryAndMarkRead(String sel, String[] selArgs, ContentValues values) {
        Collection<Message> messages = null;
        ContentResolver cr = getResolver();
        Cursor cursor = cr.query(getTableUri(), Message.COLUMNS, sel, selArgs, null);
        if (cursor != null) {
            // The query runs when the cursor is first read, which must come before the update.
            cursor.getCount();
            // If the update throws, the already opened cursor is closed before the exception is
            // rethrown.
            try {
                cr.update(getTableUri(), values, sel, selArgs);
            } catch (RuntimeException e) {
                cursor.close();
                throw e;
            }
            // Messages are built from the cursor that was filled before the update, so they carry
            // the values from before it was marked read.
            messages = CursorUtils.readAll(cursor, new CursorUtils.ItemReader<Message>() {
                @Override
                public Message read(Cursor cursor) {
                    return Message.fromCursor(cursor);
                }
            });
        }
        return messages;
    }

    /**
     * The pattern and the optional chat id travel as URI query parameters. Each loaded cursor is
     * wrapped in a SearchResultCursor so that its rows can be read as ChatDetails.
     */
    public CursorLoader createSearchLoader(String pattern, Long chatId) {
        Context context = getContext();
        Uri uri = searchUri.buildSearchUri(pattern, chatId);
        FilteredCursorLoader loader = new FilteredCursorLoader(context, uri);
        loader.setTransformer(new CursorTransformer() {
            @Override
            public Cursor transform(Cursor cursor) {
                return new SearchResultCursor(cursor);
            }
        });
        return loader;
    }

    /**
     * A beforeTime or afterTime of 0 or less adds no bound. For example, chat 5 with beforeTime
     * 1000 gives "chat_id=? AND invisible=0 AND creation_time<?" with args ["5","1000"].
     */
    public FilteredCursorLoader createMessageLoader(long chatId, int limit, long beforeTime, long afterTime) {
        String sel = "chat_id=? AND invisible=0";
        List<String> args = new ArrayList<String>(3);
        args.add("" + chatId);

        if (beforeTime > 0) {
            sel += " AND creation_time<?";
            args.add("" + beforeTime);
        }
        if (afterTime > 0) {
            sel += " AND creation_time>?";
            args.add("" + afterTime);
        }

        return new FilteredCursorLoader(
                getContext(),
                getTableUri(),
                Message.COLUMNS,
                sel,
                ArrayUtils.toStringArray(args),
                new String[]{"creation_time"},
                false,
                limit,
                0
        );
    }

    /**
     * Selects visible unread messages of the chat whose _id is at least lastMsgId, ordered by
     * creation_time. The asc flag is passed through as queryPage's ordering flag.
     */
    public List<Message> getUnreadMessages(long chatId, long lastMsgId, int limit, boolean asc) {
        return queryPage(
                "chat_id=? AND _id>=? AND read_status=? AND invisible=?",
                new String[]{
                        "" + chatId,
                        "" + lastMsgId,
                        "in_unread",
                        "0",
                },
                new String[]{"creation_time"},
                asc,
                limit,
                0
        );
    }

    /**
     * Because the selection is _id>=, the message with the given id is itself a candidate. Null is
     * returned when nothing matches.
     */
    public Message getFirstUnreadAfter(long chatId, long id) {
        List<Message> list = getUnreadMessages(chatId, id, 1, false);
        return !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * id1 and id2 are compared with sent_index, not _id, and the range excludes id1 but includes
     * id2. For example, id1 10, id2 20 and maxLimit 5 give the first five rows with sent_index in
     * (10, 20], in ascending order.
     */
    public List<Message> getMessagesBetween(long chatId, long id1, long id2, int maxLimit) {
        String[] params = {
                "" + chatId,
                "" + id1,
                "" + id2
        };
        String orderBy = "sent_index ASC LIMIT " + maxLimit;

        Cursor cursor = queryCursor("chat_id=? AND sent_index>? AND sent_index<= ?", params, Message.COLUMNS, orderBy);
        return cursor != null
                ? mapCursor(cursor)
                : Collections.<Message>emptyList();
    }

    /**
     * A null cursor fails checkNotNull. Otherwise the cursor is always closed after SendInfoQuery
     * has parsed it.
     */
    public Batch getSendInfo(long messageId) {
        Uri uri = sendInfoUri.getItemUri(messageId);
        Cursor cursor = Preconditions.checkNotNull(getResolver().query(uri, null, null, null, null));
        try {
            return SendInfoQuery.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The LIMIT is placed in the order clause, so findOne sees only the newest visible message.
     */
    public Message getLatestMessage(long chatId) {
        return (Message) findOne("chat_id = ? AND invisible = ?", new String[]{"" + chatId, "0"}, "creation_time DESC LIMIT 1");
    }

    public Message getByDeliveryId(String deliveryId) {
        Preconditions.checkNotNull(deliveryId);
        return (Message) findByColumn("delivery_id", deliveryId);
    }

    /**
     * Removes every row of the chat through the plain table URI. The chat's favorite entry then
     * has its last message id cleared and its new-message count set to 0. Chats without a favorite
     * entry are only deleted from.
     */
    public void deleteChatMessages(long chatId) {
        getResolver().delete(getTableUri(), "chat_id = ?", new String[]{"" + chatId});

        ChatLoader chatLoader = CoreManager.getInstance().getChatLoader();
        FavoriteChat fav = chatLoader.findFavoriteChat(chatId);
        if (fav != null) {
            fav.lastMsgId = null;
            fav.newMsgCount = 0;
            chatLoader.updateAll(fav);
        }
    }

    /**
     * Runs deleteChatMessages on the given executor. The task's result is always null.
     */
    public Task<Void> deleteChatMessagesAsync(final long chatId, Executor executor) {
        return Tasks.runCallable(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteChatMessages(chatId);
                return null;
            }
        });
    }

    /**
     * A null chatId becomes 0 in buildChatUri, and MessageUri.parseChatId turns 0 back into null.
     * The delete then carries no chat filter.
     */
    public void deleteForChat(Long chatId) {
        Uri uri = messageUri.buildChatUri(chatId);
        getResolver().delete(uri, null, null);
    }

    public void deleteAll() {
        deleteForChat(null);
    }

    /**
     * Maps each found _id to its delivery_id. Ids that have no row are simply absent. An empty map
     * is returned when the resolver gives no cursor.
     */
    public LongSparseArray<String> getDeliveryIdsById(Collection<Long> ids) {
        String sel = "_id IN (" + TextUtils.join(",", ids) + ")";
        String[] projection = {"_id", "delivery_id"};

        Uri uri = getUri().getContentUri();
        Cursor cursor = getResolver().query(uri, projection, sel, null, null);
        if (cursor != null) {
            try {
                int size = cursor.getCount();
                // The row count is used as the initial capacity. The cursor is closed in every
                // case, including when reading fails.
                LongSparseArray<String> map = new LongSparseArray<String>(size);
                while (cursor.moveToNext()) {
                    map.put(
                            cursor.getLong(0),
                            cursor.getString(1)
                    );
                }
                return map;
            } finally {
                cursor.close();
            }
        } else {
            return new LongSparseArray<String>();
        }
    }

    public boolean updateCiphertext(long id, String ciphertext) {
        ContentValues values = new ContentValues();
        values.put("ciphertexts", ciphertext);
        return updateById(id, values);
    }

    /**
     * Each SessionMessage supplies its own ContentValues through toValues, and the whole set is
     * sent in one bulkInsert call.
     */
    public void updateCiphertexts(Collection<SessionMessage> messages) {
        List<ContentValues> valuesList = CollectionUtils.transform(messages, new CollectionUtils.Transformer<SessionMessage, ContentValues>() {
            @Override
            public ContentValues apply(SessionMessage x) {
                return x.toValues();
            }
        });
        ContentValues[] valuesArr = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArr);

        // Inserts go through the ciphertextsUri path, not the plain table URI.
        Uri uri = ciphertextsUri.getContentUri();
        getResolver().bulkInsert(uri, valuesArr);
    }

    /**
     * EntityDao's generic row reader delegates to toMessage, so a subclass can override toMessage
     * to change how every lookup maps rows.
     */
    @Override
    protected ValuesBuilder fromCursor(Cursor cursor) {
        return toMessage(cursor);
    }

    protected Message toMessage(Cursor cursor) {
        return Message.fromCursor(cursor);
    }

}
