/*
 * Maps one row of the contact table, a jid with a status, to and from ContentValues and cursors.
 * It has no id column, so it extends ValuesBuilder rather than the keyed base.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.sdk.utils.CursorUtils;

public class Contact extends ValuesBuilder {

    public static final String[] COLUMNS = {
            "jid",
            "status"
    };

    public static final TableSchema TABLE = new TableSchema() {
        @Override
        public String getTableName() { return "contact"; }

        @Override
        public String[] getColumns() {
            return COLUMNS;
        }
    };

    public String jid;
    public String status;

    @Override
    protected TableSchema getSchema() { return TABLE; }

    /**
     * Every column of COLUMNS has a case; any other name throws.
     */
    @Override
    protected void putField(ContentValues values, String column) {
        switch(column) {
            case "jid":
                values.put(column, jid);
                break;
            case "status":
                values.put(column, status);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + column);
        }
    }

    public static Contact fromCursor(Cursor cursor) { return fromCursor(cursor, 0); }

    /**
     * Reads jid and status from start and start+1. Returns null only when the cursor is not valid;
     * a row of NULLs still yields a Contact with null fields.
     */
    public static Contact fromCursor(Cursor cursor, int start)
    {
        Contact contact = null;
        if (CursorUtils.isValid(cursor)) {
            int i = start;
            contact = new Contact();
            contact.jid = cursor.getString(i++);
            contact.status = cursor.getString(i++);
        }
        return contact;
    }
}
