/*
 * Data access for the group table: lookups by chat key, a CursorLoader that lists every group
 * sorted by name, and activation changes. Rows are parsed by Group.fromCursor through parseGroup,
 * which subclasses can override.
 */
package com.sellerio.lib.data.model;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;

public class GroupLoader extends EntityDao<Group> {

    public GroupLoader(Context context, TableUri uri) {
        super(context, Group.TABLE, uri);
    }

    public Group findByChatKey(String chatKey) {
        // Returns the entity the base lookup finds for the chat key, cast to Group.
        return (Group) findByColumn("chat_key", chatKey);
    }

    public Loader<Cursor> createLoader() {
        Uri contentUri = getUri().getContentUri();
        String[] projection = getSchema().getColumns();
        final String SORT_ORDER = "name ASC";
        // The projection comes from the schema, so columns arrive in Group.COLUMNS order and each
        // cursor row can be passed to Group.fromCursor.
        return new CursorLoader(getContext(), contentUri, projection, null, null, SORT_ORDER);
    }

    public boolean setActive(Group group, boolean active) {
        // The group id is concatenated straight into the clause, so no selection arguments are
        // passed to updateWhere.
        String where = new StringBuilder()
                .append(BaseColumns._ID)
                .append("=").append(group.id)
                .append(" AND ")
                .append("active")
                .append(active ? "=" : "!=")
                .append("0")
                .toString();

        // Only the "active" column is written; the requested flag is stored on the group object first.
        group.active = active;
        return updateWhere(group, new String[]{"active"}, where, null);
    }

    @Override
    protected Group fromCursor(Cursor cursor) {
        return parseGroup(cursor);
    }

    protected Group parseGroup(Cursor cursor) {
        return Group.fromCursor(cursor);
    }
}
