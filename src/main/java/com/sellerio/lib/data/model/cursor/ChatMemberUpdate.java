package com.sellerio.lib.data.model.cursor;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.model.ConversationSnapshot;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table handler for modifying the chat_member table.
 */
public class ChatMemberUpdate extends TableHandler {

    /**
     * Describes a URI for accessing the chat members for a particular chat. The URI includes
     * a path component for the target chat_id as well as an extra query parameter with an
     * action. The action tells the table handler how to interpret contentValues when bulkInsert()
     * is called.
     */
    public static class ChatMembersUri extends ContentPath {
        public ChatMembersUri(String authority) {
            super(authority, "chat_members/update");
        }

        Uri uriForChat(long chatId) {
            return getItemUri(chatId);
        }

        /**
         * Returns URI for the given chat with the given action appended to it.
         */
        public Uri buildActionUri(long chatId, ChatMemberAction action) {
            // The chat id travels as the item part of the URI and the action as a query parameter.
            // getChatId and getAction read them back.
            return getItemUri(chatId)
                .buildUpon()
                .appendQueryParameter("action", action.toString())
                .build();
        }

        public long getChatId(Uri chatMembersUri) {
            return parseId(chatMembersUri);
        }

        /**
         * A missing action makes valueOf throw NullPointerException, and an unknown one throws
         * IllegalArgumentException.
         */
        public ChatMemberAction getAction(Uri chatMembersUri) {
            return ChatMemberAction.valueOf(chatMembersUri.getQueryParameter("action"));
        }
    }

    /**
     * Describes how to interpret content values in a call to bulkInsert.
     */
    public enum ChatMemberAction {
        ADD, // Adds the given content values to the chat_member table
        REMOVE, // Removes the user_ids in the content values from the table
        UPDATE, // Inserts the given members that are missing; the result holds only the given members
    }

    @Override
    public ContentPath getTable() {
        return getChatMembersUri();
    }

    public ChatMemberUpdate(DbAccess db, ChatMembersUri table) {
        super(db, table);
    }

    @Override
    protected void registerUris(UriCodeRegistry registry, ContentPath path) {
        // Registered by pattern, unlike the other handlers here, because every URI built by
        // ChatMembersUri carries a chat id.
        registry.addUri(path.getAuthority(), path.getPathPattern());
    }

    /**
     * Returns every chat_member row of the chat, converted by the token store.
     */
    private List<ChatMember> loadMembers(SQLiteDatabase db, long chatId) {
        String selection = "chat_id" + " = ?";
        String[] selectionArgs = { chatId + "" };

        Cursor cursor = db.query("chat_member", ChatMember.COLUMNS,
            selection, selectionArgs, null, null, null);
        return CoreManager.getInstance().getChatMemberDao().mapCursor(cursor);
    }

    /**
     * The filter is on chat_id and guid.
     */
    private void deleteMembers(SQLiteDatabase db, long chatId, Collection<String> memberIds) {
        // Each guid is escaped as a SQL string literal.
        StringBuilder guidList = new StringBuilder();
        for (String memberId : memberIds) {
            if (guidList.length() > 0) {
                guidList.append(',');
            }
            guidList.append(DatabaseUtils.sqlEscapeString(String.valueOf(memberId)));
        }
        String selection = "chat_id" + " = ? AND " + "guid" + " IN ("
            + guidList + ")";
        db.delete("chat_member", selection, new String[]{String.valueOf(chatId)});
    }

    public ChatMembersUri getChatMembersUri() {
        return (ChatMembersUri) super.getTable();
    }


    /**
     * Applies the action to the chat's members, deletes members no longer present, and returns how
     * many were added. An empty array returns 0 before the URI is read, so a missing or bad action
     * goes unnoticed then.
     */
    @Override
    public int bulkInsert(int uriCode, Uri uri, ContentValues[] contentValues) {
        // contentValues is accompanied by the `action` query parameter, which must be one of
        // the items in the ChatMemberAction enum.

        if (contentValues.length == 0) {
            return 0;
        }

        ChatMembersUri chatMembersUri = getChatMembersUri();
        long chatId = chatMembersUri.getChatId(uri);
        ChatMemberAction action = chatMembersUri.getAction(uri);

        SQLiteDatabase db = writableDb();
        db.beginTransaction();
        try {
            // The member list is read inside the transaction, so the diff is taken against the
            // same state the writes change.
            List<ChatMember> oldNonMembers = loadMembers(db, chatId);
            Map<String, ChatMember> oldMemberMap = ChatMember.indexByGuid(oldNonMembers);

            Map<String, ChatMember> newMemberMap =
                applyAction(action, db, oldMemberMap, contentValues, chatId);

            // Work out exactly which chat members were added and which were removed.
            List<ChatMember> newChatMembers = new ArrayList<>();
            // Members are matched by guid. One in the new map but not in the old map counts as
            // added.
            for (ChatMember chatMember : newMemberMap.values()) {
                ChatMember oldChatMember = oldMemberMap.get(chatMember.guid);
                if (oldChatMember == null) { // This chat member is up and coming
                    newChatMembers.add(chatMember);
                }
            }

            List<ChatMember> removedChatMembers = new ArrayList<>();
            // Any old member absent from the new map counts as removed. With UPDATE this includes
            // every current member not listed in contentValues.
            for (ChatMember chatMember : oldNonMembers) {
                ChatMember newChatMember = newMemberMap.get(chatMember.guid);
                if (newChatMember == null) { // This chat member has been removed
                    removedChatMembers.add(chatMember);
                }
            }

            // Finally, if chat members have left, we must delete them from the table.
            if (!removedChatMembers.isEmpty()) {
                // For REMOVE these rows were already deleted by user_id. For UPDATE this is where
                // unlisted members are deleted.
                deleteMembers(db, chatId, ChatMember.collectGuids(removedChatMembers));
            }

            // The commit itself happens in endTransaction in the finally block, after the
            // notification and event below.
            db.setTransactionSuccessful();

            // Notify listeners that something happened
            if (!removedChatMembers.isEmpty() || !newChatMembers.isEmpty()) {
                // Nothing is notified or posted when the member set is unchanged.
                Long nullableChatId = chatId;
                long resolvedChatId = Preconditions.checkNotNull(nullableChatId);
                resolver().notifyChange(uri, null);

                MainThread.postEvent(new ConversationSnapshot(
                    resolvedChatId, oldNonMembers,
                    newMemberMap.values(), removedChatMembers, newChatMembers));
            }

            // Only added members are counted; removals do not add to the result.
            return newChatMembers.size();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds, removes, or modifies chat_member records in the given SQLiteDatabase according to the
     * given contentValues and ChatMemberAction. Return the new full member map after merging
     * oldMemberMap with the changes made.
     */
    private static Map<String, ChatMember> applyAction(
        ChatMemberAction action, SQLiteDatabase db,
        Map<String, ChatMember> oldMemberMap,
        ContentValues[] contentValues, long chatId) {

        // The UPDATE action inserts the given members that are not yet present.
        // We have to return a new memberMap in which all of the members in contentValues have
        // a member entry.
        if (action == ChatMemberAction.UPDATE) {
            // The map starts empty, so it holds only the listed members. Existing rows are kept as
            // loaded and are not overwritten by the new values.
            Map<String, ChatMember> newMemberMap = new HashMap<>();
            for (ContentValues values : contentValues) {
                // contentValues is modified in place, and chat_id from the URI overrides any value
                // given.
                values.put("chat_id", chatId);

                String guid = values.getAsString("guid");
                ChatMember oldChatMember = oldMemberMap.get(guid);
                if (oldChatMember == null) {
                    long rowId = db.insert("chat_member", null, values);
                    // A failed insert returns -1, which fails this check.
                    Preconditions.checkState(rowId > 0);
                    ChatMember member = ChatMember.fromValues(values);
                    newMemberMap.put(member.guid, member);
                } else {
                    newMemberMap.put(oldChatMember.guid, oldChatMember);
                }
            }

            return newMemberMap;

        // The ADD action constructs a new member map equal to all of the old entries, including
        // the new entries the client said to add in contentValues.
        } else if (action == ChatMemberAction.ADD) {
            Map<String, ChatMember> newMemberMap = new HashMap<>(oldMemberMap);
            for (ContentValues values : contentValues) {
                String guid = values.getAsString("guid");
                ChatMember oldChatMember = oldMemberMap.get(guid);

                // ADD requires every guid to be new, and an existing one fails this check.
                Preconditions.checkState(oldChatMember == null);

                values.put("chat_id", chatId);

                long rowId = db.insert("chat_member", null, values);
                Preconditions.checkState(rowId > 0);
                ChatMember member = ChatMember.fromValues(values);
                newMemberMap.put(member.guid, member);
            }

            return newMemberMap;

        // The REMOVE action removes the entries in contentValues from the new map.
        } else if (action == ChatMemberAction.REMOVE) {
            Set<Long> userIds = new HashSet<>(contentValues.length);
            for (ContentValues memberMap : contentValues) {
                // Every REMOVE entry must carry user_id; otherwise getAsLong returns null and
                // longValue() throws NullPointerException.
                userIds.add(memberMap.getAsLong("user_id").longValue());
            }

            Map<String, ChatMember> newMemberMap = new HashMap<>(oldMemberMap);
            Iterator<ChatMember> memberIter = newMemberMap.values().iterator();

            while (memberIter.hasNext()) {
                ChatMember chatMember = memberIter.next();
                if (userIds.contains(chatMember.userId)) {
                    memberIter.remove();
                }
            }

            // Rows are deleted by chat_id and user_id. Guids play no part in REMOVE.
            String where = "chat_id" + " = ? AND " + "user_id" + " IN ("
                    + TextUtils.join(",", userIds) + ")";
            db.delete("chat_member", where, new String[]{String.valueOf(chatId)});

            return newMemberMap;
        } else {
            // Every ChatMemberAction constant has a branch above; a new constant needs its own
            // branch, or it ends here.
            throw new IllegalArgumentException("unknown action " + action);
        }
    }
}
