/*
 * A queued job row holding a queue id, a type, a string payload and a creation time, stored in the
 * job table. fromCursor reads columns by position in COLUMNS order, starting at an offset.
 * putField writes one named column at a time for the base builder, and the id is exposed through
 * getRowId and setRowId rather than putField.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.sdk.utils.CursorUtils;

import org.joda.time.DateTime;

public class Job extends KeyedValuesBuilder {

    public long id;
    public String queueId;
    public String type;
    public String data;
    /**
     * Stored as epoch milliseconds in creation_time; JobLoader sorts on this column to find the
     * oldest job of a queue.
     */
    public DateTime creationTime;

    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }

    @Override
    public long getRowId() {
        return id;
    }

    @Override
    public void setRowId(long rowId) {
        this.id = rowId;
    }

    /**
     * The order must match the reads in fromCursor, since fields are read by position.
     */
    public static final String[] COLUMNS = {
            BaseColumns._ID,
            "queue_id", "type", "data",
            "creation_time",
    };

    @Override
    protected IdTableSpec getRowSchema() {
        return TABLE;
    }

    @Override
    protected void putField(ContentValues values, String field) {
        // The id column is not accepted here; it and any unknown name reach the exception.
        switch (field) {
            case "queue_id":
                values.put("queue_id", queueId);
                break;
            case "type":
                values.put("type", type);
                break;
            case "data":
                values.put("data", data);
                break;
            case "creation_time":
                // A null time is stored as SQL NULL instead of zero; otherwise its millisecond
                // value is written.
                values.put("creation_time", creationTime != null ? Long.valueOf(creationTime.getMillis()) : null);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + field);
        }
    }

    public static final IdTableSpec TABLE = new IdTableSpec() {
        @Override
        public String getTableName() {
            return "job";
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

    public static Job fromCursor(Cursor cursor) {
        return fromCursor(cursor, 0);
    }

    public static Job fromCursor(Cursor cursor, int offset) {
        Job row = null;
        // Null for an invalid cursor or a NULL id at the offset, so callers must check the result.
        if (CursorUtils.isValid(cursor) && !cursor.isNull(offset)) {
            row = new Job();
            int index = offset;
            row.id = cursor.getLong(index++);
            row.queueId = cursor.getString(index++);
            row.type = cursor.getString(index++);
            row.data = cursor.getString(index++);
            row.creationTime = CursorUtils.getDateTime(cursor, index++);
        }
        return row;
    }
}
