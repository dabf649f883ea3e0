/*
 * Searches the text messages whose data matches a LIKE pattern. The filter and an optional chat id
 * are taken from a SearchUri. With a chat id, every matching message in that chat is returned.
 * Without one, each chat with a match appears once, paired with its newest matching message. Rows
 * hold chat, user, group and message columns in that order, and SearchResultCursor turns the
 * current row into ChatDetails.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableHandler;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.ChatDetailsCursor;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SqlHelper;

public class SearchProvider extends TableHandler {

    public SearchProvider(DbAccess dbAccess, SearchUri contentUri) {
        super(dbAccess, contentUri);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The filter parameter is required and is first passed through SqlHelper.toLikePattern.
        String pattern = SqlHelper.toLikePattern(SearchUri.getFilter(uri));
        Long chatId = SearchUri.getChatIdParam(uri);

        String sql;
        String[] args;
        // The chat id is a parsed Long, so writing it directly into the SQL text keeps it numeric.
        if (chatId != null) {
            sql = "SELECT chat.*, user.*, `group`.*, message.* "
                    + "FROM message "
                    + "LEFT JOIN chat ON message.chat_id = chat._id "
                    + "LEFT JOIN user ON chat.user_id = user._id "
                    + "LEFT JOIN `group` ON chat.group_id = `group`._id "
                    + "WHERE "
                    + "   message.chat_id = " + chatId + " AND "
                    + "   message.type = 'text' AND "
                    + "   message.data LIKE ? ESCAPE '\\' "
                    + "ORDER BY message.creation_time DESC";
            // Here the pattern is bound exactly as toLikePattern returned it, with no wildcards
            // added.
            args = new String[] {pattern};
        }
        else {
            sql = "SELECT chat.*, user.*, `group`.*, message.* "
                    + "FROM chat "
                    + "INNER JOIN message ON message._id = ("
                    + "   SELECT _id "
                    + "   FROM message "
                    + "   WHERE "
                    + "       message.chat_id = chat._id AND "
                    + "       message.type = 'text' AND "
                    + "       message.data LIKE ? ESCAPE '\\'"
                    + "   ORDER BY message.creation_time DESC "
                    + "   LIMIT 1"
                    + ") "
                    + "LEFT JOIN user ON user._id = chat.user_id "
                    + "LEFT JOIN `group` ON `group`._id = chat.group_id "
                    + "ORDER BY message.creation_time DESC";
            // In this branch the pattern is wrapped for substring matching, for example "abc"
            // becomes "%abc%".
            args = new String[] {"%" + pattern + "%"};
        }
        return readableDb().rawQuery(sql, args);
    }

    public static class SearchUri extends ContentPath {

        public SearchUri(String authority) {
            super(authority, "messages/search");
        }

        /**
         * For example, filter "hi" with chatId 3 adds filter=hi and chatId=3. A null chatId leaves
         * the parameter out, so the provider searches all chats.
         */
        public Uri buildSearchUri(String filter, Long chatId) {
            Uri.Builder builder = super.getContentUri().buildUpon()
                    .appendQueryParameter("filter", filter);
            if (chatId != null) {
                builder.appendQueryParameter("chatId", chatId + "");
            }
            return builder.build();
        }

        private static String getFilter(Uri uri) {
            return Preconditions.checkNotNull(uri.getQueryParameter("filter"));
        }

        /**
         * An absent parameter gives null. A non-numeric one makes Long.valueOf throw.
         */
        private static Long getChatIdParam(Uri uri) {
            String chatId = uri.getQueryParameter("chatId");
            return chatId != null ? Long.valueOf(chatId) : null;
        }

    }

    public static class SearchResultCursor extends ChatDetailsCursor {

        public SearchResultCursor(Cursor cursor) {
            super(cursor);
        }

        // Columns are laid out as chat, user, group, message.
        @Override
        public ChatDetails getDetails() {
            // The result is null unless CursorUtils.isValid accepts the cursor. Chat and message
            // are required. User and group may be absent. There is no favorite entry, because the
            // search rows carry no favorite_chat columns.
            ChatDetails details = null;
            Cursor cursor = getWrappedCursor();
            if (CursorUtils.isValid(cursor)) {
                int basePos = 0;

                Chat chat = Preconditions.checkNotNull(Chat.fromCursor(cursor, basePos));
                basePos += Chat.COLUMNS.length;

                User user = User.fromCursor(cursor, basePos);
                basePos += User.columns.length;

                Group group = Group.fromCursor(cursor, basePos);
                basePos += Group.COLUMNS.length;

                Message last = Preconditions.checkNotNull(Message.fromCursor(cursor, basePos));

                details = new ChatDetails(chat, null, last, user, group);
            }
            return details;
        }
    }

}
