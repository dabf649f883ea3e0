/*
 * Looks up and updates chat rows through the EntityDao base, and Chat.fromCursor turns result rows
 * into Chat objects.
 */
package com.sellerio.lib.data.model;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableUri;

public class ChatDao extends EntityDao<Chat> {

    public ChatDao(Context context, TableUri tables) {
        super(context, Chat.TABLE, tables);
    }

    /**
     * The id is passed to the user_id column as a string argument. The find methods return null
     * when nothing matches, while the get variants fail through checkNotNull instead.
     */
    public Chat findByUserId(long id) {
        return (Chat) super.findByColumn("user_id", "" + id);
    }

    public Chat getByUserId(long id) {
        return checkNotNull(findByUserId(id));
    }

    public Chat findByGroupId(long id) {
        return (Chat) super.findByColumn("group_id", "" + id);
    }

    public Chat getByGroupId(long id) {
        return checkNotNull(findByGroupId(id));
    }

    public Chat findByKey(String key) {
        return (Chat) super.findByColumn("key", key);
    }

    /**
     * Writes the new key only when it differs from the stored one and the chat has a user_id.
     * COALESCE turns a stored NULL into '', and a null newKey is also compared as '', so replacing
     * a NULL key with null or '' matches no row. sqlEscapeString quotes newKey for the literal.
     */
    public boolean updateKey(long id, String newKey) {
        ContentValues values = new ContentValues(1);
        values.put("key", newKey);
        return updateById(
                id,
                values,
                "COALESCE(key, '') != "
                + (newKey != null ? DatabaseUtils.sqlEscapeString(newKey) : "''")
                + " AND " + "user_id" + " IS NOT NULL",
                null);
    }

    @Override
    protected Chat fromCursor(Cursor cursor) {
        return parseChat(cursor);
    }

    protected Chat parseChat(Cursor cursor) {
        return Chat.fromCursor(cursor);
    }
}
