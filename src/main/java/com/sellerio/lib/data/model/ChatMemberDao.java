/*
 * Reads and writes chat member rows. Plain lookups go through the EntityDao base on the member
 * table. The members of a chat as users come from a content URI built by chatUris. Group
 * membership changes and sent-index updates are sent as bulkInsert or update calls on URIs that
 * encode the chat id and the action. All three URI builders are required at construction, and
 * every URI-based call depends on them.
 */
package com.sellerio.lib.data.model;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import bolts.Task;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.model.cursor.ChatMemberUpdate;
import com.sellerio.lib.data.model.cursor.ChatUserProvider;
import com.sellerio.lib.data.model.cursor.SentIndexUpdate;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.lib.util.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class ChatMemberDao extends EntityDao<ChatMember> {

    private final ChatMemberUpdate.ChatMembersUri chatMemberUris;
    private final ChatUserProvider.ChatUserUri chatUris;
    private final SentIndexUpdate.SentIndexUri indexUris;

    public ChatMemberDao(Context context,
                         TableUri tables,
                         ChatMemberUpdate.ChatMembersUri memberUris,
                         ChatUserProvider.ChatUserUri chatUris,
                         SentIndexUpdate.SentIndexUri indexUris) {
        super(context, ChatMember.TABLE, tables);
        this.chatMemberUris = checkNotNull(memberUris);
        this.chatUris = checkNotNull(chatUris);
        this.indexUris = checkNotNull(indexUris);
    }
    
    @Override
    protected ChatMember fromCursor(Cursor cursor) { return parseMember(cursor); }

    /**
     * This method and queryMembers build the same URI, so for a given reverse flag the loader and
     * the async query read the same rows.
     */
    public Loader<Cursor> createLoader(long chatId, boolean reverse) {
        Context context = getContext();
        Uri uri = chatUris.buildUri(chatId, reverse);
        return new CursorLoader(context, uri, null, null, null, null);
    }

    /**
     * Runs queryMembers on the given executor and delivers the users through the returned Task.
     */
    public Task<Collection<User>> loadMembersAsync(final long chatId, final boolean reverse, Executor executor) {
        return Tasks.runCallable(executor, new Callable() {
            public Collection<User> call() throws Exception {
                return runQuery();
            }

            public Collection<User> runQuery() throws Exception {
                return queryMembers(chatId, reverse);
            }

        });
    }

    /**
     * Every row must parse into a non-null User, or checkNotNull fails the whole read.
     */
    private Collection<User> queryMembers(long chatId, boolean reverse) {
        final ContentResolver resolver = getResolver();
        Uri uri = chatUris.buildUri(chatId, reverse);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return CursorUtils.readAll(cursor, new CursorUtils.ItemReader<User>() {
            @Override
            public User read(Cursor cursor) {
                return parseUser(cursor);
            }

            public User parseUser(Cursor cursor) {
                return checkNotNull(User.fromCursor(cursor));
            }
        });
    }

    public List<ChatMember> findByChatId(long chatId) {
        return findAllWhere("chat_id=?", new String[] { "" + chatId });
    }

    /**
     * Rejects a null chatKey before any query runs.
     */
    public List<ChatMember> findByChatKey(String chatKey) {
        checkNotNull(chatKey);
        return findAllWhere("chat_key=?", new String[] { chatKey });
    }

    public Task<Collection<ChatMember>> loadByChatKeyAsync(final String chatKey, Executor executor) {
        return Tasks.runCallable(executor, new Callable() {
            public List<ChatMember> call() throws Exception {
                return runQuery();
            }

            public List<ChatMember> runQuery() throws Exception {
                return findByChatKey(chatKey);
            }
        });
    }

    /**
     * Replace, add and remove differ only in the action encoded in the URI; the provider behind
     * that URI applies the change.
     */
    public void replaceMembers(Chat chat, List<ChatMember> members) {
        writeMembers(chat, ChatMember.toValuesArray(members), ChatMemberUpdate.ChatMemberAction.UPDATE);
    }

    public void addMembers(Chat chat, List<ChatMember> members) {
        writeMembers(chat, ChatMember.toValuesArray(members), ChatMemberUpdate.ChatMemberAction.ADD);
    }

    /**
     * Each removed member is sent as a ContentValues holding only its user_id. An empty collection
     * still issues bulkInsert, with an empty array.
     */
    public void removeMembers(Chat chat, Collection<Long> userIds) {
        ContentValues[] values = new ContentValues[userIds.size()];
        int i = 0;
        for(Long id : userIds) {
            ContentValues memberValues = new ContentValues();
            memberValues.put("user_id", id);
            values[i++] = memberValues;
        }
        writeMembers(chat, values, ChatMemberUpdate.ChatMemberAction.REMOVE);
    }

    private void writeMembers(Chat chat, ContentValues[] values, ChatMemberUpdate.ChatMemberAction action) {
        // Only group chats are accepted, because a null groupId fails here before any write. The
        // action and chat.id travel in the URI, and the values travel as the bulk rows.
        checkNotNull(chat.groupId); // must be group
        Uri uri = chatMemberUris.buildActionUri(chat.id, action);
        getResolver().bulkInsert(uri, values);
    }

    /**
     * Inserts the members not stored yet (matched by guid and chat key) and returns how many.
     */
    public int upsertMembers(List<ChatMember> members) {
        // Each member costs one lookup and, if absent, one insert. Rows that already exist are
        // left untouched, not updated.
        int inserted = 0;
        for (ChatMember member : members) {
            if (findByGuidAndKey(member.guid, member.chatKey) == null) {
                insert(member);
                inserted++;
            }
        }
        return inserted;
    }

    public ChatMember findByGuidAndKey(String guid, String chatKey) {
        return (ChatMember) findOne(
                "guid=? AND chat_key=?",
                new String[] { guid, chatKey },
                null);
    }

    public List<ChatMember> findByGuid(String guid) {
        return findByGuids(Collections.singleton(guid));
    }

    public List<ChatMember> findByGuids(Collection<String> guids) {
        // single quotes are doubled so a guid cannot end the SQL literal early
        List<String> escaped = new ArrayList<>();
        for (String guid : guids)
            escaped.add(guid != null ? guid.replace("'", "''") : null);
        // For example, guids a and o'b give guid IN ('a','o''b'). An empty collection gives guid
        // IN (''), which matches only empty guids.
        String where = "guid IN ('" + TextUtils.join("','", escaped) + "')";
        return findAllWhere(where, null);
    }

    public int countByChatId(long chatId) {
        return deleteWhere("chat_id=?", new String[] { chatId + "" });
    }

    /**
     * Writes the given index only where the stored last_sent_index is greater than it. A NULL
     * stored index never matches, because NULL > x is not true in SQL. Returns whether any row
     * changed.
     */
    public boolean updateLastSentIndexIfNewer(long id, long lastSentIndex) {
        ContentValues values = new ContentValues(1);
        values.put("last_sent_index", lastSentIndex);
        int count = super.updateWhere(
                "_id=? AND last_sent_index>?",
                new String[] { id + "", lastSentIndex + "" },
                values);
        return count > 0;
    }

    /**
     * Sets last_sent_index of the row to the second argument with no condition, and reports
     * whether any row was updated.
     */
    public boolean updateLastSentIndex(long id, long otrResetTime) {
        String where = "_id=?";
        String[] args = new String[] { id + "" };

        ContentValues values = new ContentValues(1);
        values.put("last_sent_index", otrResetTime);
        int count = updateWhere(where, args, values);

        return count > 0;
    }

    public void updateSentIndexes(
            long chatId,
            long maxIndex,
            Collection<Long> pastIndexGuids) {

        // The chat id, the new maximum and the id collection travel in the URI, so update passes
        // no values and no selection; the provider behind the URI does the write.
        Uri uri = indexUris.buildUri(chatId, maxIndex, pastIndexGuids);
        getResolver().update(uri, null, null, null);
    }

    protected ChatMember parseMember(Cursor cursor) { return ChatMember.fromCursor(cursor); }
}
