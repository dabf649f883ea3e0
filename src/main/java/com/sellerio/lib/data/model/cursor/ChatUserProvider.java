/*
 * Serves the members of one chat as user rows. The chat id and an includeSelf flag arrive as query
 * parameters built by ChatUserUri. queryRows joins user with chat_member and leaves out the
 * current session user. When includeSelf is true, it adds that user back through a UNION. The
 * returned cursor watches the chat's member URI, so a change to that chat's members can trigger a
 * reload.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.cursor.ChatMemberUpdate.ChatMembersUri;
import com.sellerio.lib.util.ArrayBuilder;
import com.sellerio.sdk.utils.Preconditions;

public class ChatUserProvider extends TableHandler {

    /**
     * Builds the per-chat URI that result cursors register for change notifications.
     */
    private ChatMembersUri chatUriBuilder;

    public ChatUserProvider(DbAccess dbAccess, ChatUserUri contentUri, ChatMembersUri chatUriBuilder) {
        super(dbAccess, contentUri);
        this.chatUriBuilder = Preconditions.checkNotNull(chatUriBuilder);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both parameters are required. A missing one fails checkNotNull, and a non-numeric
        // chat_id throws when parsed.
        long chatId = ChatUserUri.getChatIdParam(uri);
        boolean includeSelf = ChatUserUri.getIncludeSelfParam(uri);

        String sql = "SELECT DISTINCT user.* "
                + "FROM user "
                + "INNER JOIN chat_member ON chat_member.user_id = user._id "
                + "WHERE chat_member.chat_id = ? AND chat_member.user_id != ?";

        // requireSession means this query needs an active session. Its user id is bound twice when
        // includeSelf is set.
        long myUserId = CoreManager.getInstance().requireSession().getUserId();

        ArrayBuilder<String> argsBuilder = new ArrayBuilder<>(String.class);
        argsBuilder.add("" + chatId);
        argsBuilder.add("" + myUserId);

        if (includeSelf) {
            sql += " UNION SELECT * FROM user WHERE user._id = ?";
            argsBuilder.add("" + myUserId);
        }
        sql += "ORDER BY user.name ASC";
        String[] args = argsBuilder.toArray();

        Cursor cursor = readableDb().rawQuery(sql, args);

        // The cursor is tied to the chat's member URI rather than to this provider's own path.
        Uri chatContentUri = chatUriBuilder.uriForChat(chatId);
        cursor.setNotificationUri(resolver(), chatContentUri);
        return cursor;
    }

    public static class ChatUserUri extends ContentPath {

        public ChatUserUri(String authority) {
            super(authority, "chat_users/select");
        }

        /**
         * For example, chatId 12 with includeSelf true adds "chat_id=12" and "includeSelf=true" to
         * the content URI.
         */
        public Uri buildUri(long chatId, boolean includeSelf) {
            return getContentUri()
                    .buildUpon()
                    .appendQueryParameter("chat_id", Long.toString(chatId))
                    .appendQueryParameter("includeSelf", Boolean.toString(includeSelf))
                    .build();
        }

        private static long getChatIdParam(Uri uri) {
            return Long.valueOf(Preconditions.checkNotNull(uri.getQueryParameter("chat_id")));
        }

        /**
         * Boolean.valueOf yields true only for "true" in any letter case. Any other present value
         * means false.
         */
        private static boolean getIncludeSelfParam(Uri uri) {
            return Boolean.valueOf(Preconditions.checkNotNull(uri.getQueryParameter("includeSelf")));
        }
    }

}
