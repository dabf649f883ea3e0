/*
 * A chat group row that maps to and from the backquoted group table and can move between Android
 * components as a Parcelable. fromCursor reads the columns in COLUMNS order into fields, and
 * putField writes selected fields back into ContentValues for the base builder. The Parcel
 * constructor and writeToParcel share one field order. equals and hashCode use the row id alone,
 * so two copies of a group with different names compare equal.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.sdk.utils.CursorUtils;

public class Group extends KeyedValuesBuilder implements Parcelable {

    public long id;
    public String chatKey;
    public String name;
    /**
     * New groups start active, and a NULL active column read from a cursor also maps to true.
     */
    public boolean active = true;
    public long ownerId;

    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }

    public Group() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private Group(Parcel source) {
        id = source.readLong();
        chatKey = source.readString();
        name = source.readString();
        active = source.readInt() != 0;
        ownerId = source.readLong();
    }

    /**
     * Copies each field; with only longs, a boolean and immutable strings, the copy shares no
     * mutable state with the original.
     */
    public Group(Group other) {
        this.id = other.id;
        this.chatKey = other.chatKey;
        this.name = other.name;
        this.active = other.active;
        this.ownerId = other.ownerId;
    }


    @Override
    public long getRowId() {
        return this.id;
    }

    @Override
    public void setRowId(long rowId) {
        this.id = rowId;
    }

    public boolean isOwner() {
        // Compares the owner with the user of the current session, so the answer depends on who is
        // signed in when it is called.
        return CoreManager.getInstance().requireSession().getUserId() == this.ownerId;
    }

    /**
     * This order is the order fromCursor reads, so a projection built from this array lines up
     * with the parser.
     */
    public static final String[] COLUMNS = {
            BaseColumns._ID,
            "chat_key", "name", "active",
            "owner_id",
    };

    @Override
    protected IdTableSpec getRowSchema() {
        return TABLE;
    }

    @Override
    protected void putField(ContentValues values, String field) {
        // Writes one named column; the id column and any name not listed fall through to the
        // exception, so the id is never written from here.
        switch (field) {
            case "chat_key":
                values.put("chat_key", chatKey);
                break;
            case "name":
                values.put("name", name);
                break;
            case "active":
                values.put("active", active);
                break;
            case "owner_id":
                values.put("owner_id", ownerId);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + field);
        }
    }

    public static final IdTableSpec TABLE = new IdTableSpec() {
        @Override
        public String getTableName() {
            // Quoted with backticks because GROUP is an SQL keyword and would otherwise break
            // every statement naming the table.
            return "`group`";
        }

        @Override
        public String getIdColumn() {
            return BaseColumns._ID;
        }

        @Override
        public String[] getColumns() {
            return COLUMNS;
        }
    };

    @Override
    public int hashCode() {
        // Gives the same value as hashing the long id, consistent with equals, which also looks
        // only at id.
        return Long.valueOf(id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Group) && ((Group) o).id == id;
    }

    public static Group fromCursor(Cursor cursor) {
        return fromCursor(cursor, 0);
    }

    public static Group fromCursor(Cursor cursor, int offset) {
        Group row = null;
        // Returns null for an invalid cursor or when the id column at the offset is NULL, for
        // example a join row with no matching group.
        if (CursorUtils.isValid(cursor) && !cursor.isNull(offset)) {
            row = new Group();
            // The offset lets a joined cursor hold the group columns after other columns; with
            // offset 3 the id is read from column 3 and the owner id from column 7.
            int index = offset;
            row.id = cursor.getLong(index++);
            row.chatKey = cursor.getString(index++);
            row.name = cursor.getString(index++);
            row.active = CursorUtils.getBooleanOrDefault(cursor, index++, true);
            row.ownerId = cursor.getLong(index++);
        }
        return row;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.chatKey);
        dest.writeString(this.name);
        // Booleans travel as an int, 1 for true and 0 for false, matching the != 0 check when the
        // constructor reads them back.
        dest.writeInt(this.active ? 1 : 0);
        dest.writeLong(this.ownerId);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
