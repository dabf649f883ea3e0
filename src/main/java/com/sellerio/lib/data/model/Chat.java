/*
 * Holds one chat row and converts it three ways: to ContentValues column by column through
 * putField, from a cursor row through fromCursor, and to and from a Parcel. The order of COLUMNS
 * is the order fromCursor reads, and the parcel methods keep their own matching order. Adding a
 * field therefore means changing COLUMNS, putField, fromCursor, writeToParcel and the Parcel
 * constructor together. TABLE ties the row to the chat table with _id as its key. The nullable
 * fields fall back to session settings through the getters.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.lib.util.ParcelUtils;

import org.joda.time.DateTime;

public class Chat extends KeyedValuesBuilder implements Parcelable {

    public long id;

    public String key;

    /**
     * Nullable and stored as SQL NULL when unset; getHistoryDuration substitutes the session
     * default for a null historyDuration.
     */
    public Long userId;
    public Long groupId;
    public Long historyDuration;

    public Boolean hideMessages;

    public long destructionTimeout = 0;

    public DateTime creationTime;

    public long otrResetTime;
    public long sentIndex;
    
    /**
     * Kept as the text form produced by OtrStatusConverter, not as the enum, so putField,
     * fromCursor and the parcel copy it as a plain string; null means no status is recorded.
     */
    private String otrStatus;

    /**
     * fromCursor reads these positionally, so this order must match the order of its getter calls;
     * there are 11 columns in all.
     */
    public static final String[] COLUMNS = new String[] {
            "_id",                      // ^^ id
            "key",
            "user_id",
            "group_id",
            "history_duration",
            "hide_messages",
            "destruction_timeout",
            "creation_time",
            "otr_status",
            "otr_reset_time",
            "sent_index"
    };
    
    public static final IdTableSpec TABLE = new IdTableSpec() {

        @Override
        public String getTableName() {
            return "chat";
        }

        @Override
        public String getIdColumn() {
            return "_id";
        }

        public String[] getColumns() {
            return COLUMNS;
        }
    };
    
    @Override
    protected TableSchema getSchema() { return getRowSchema(); }

    @Override
    protected IdTableSpec getRowSchema() { return TABLE; }

    @Override
    public long getRowId() {
        return id;
    }

    @Override
    public void setRowId(long id) { this.id = id; }
    
    /**
     * status must not be null, because the converter switches on it.
     */
    public void setOtrStatus(SessionState status) 
    { otrStatus = OtrStatusConverter.formatStatus(status); }
    
    /**
     * Returns null for an unset status; any stored text other than the three known values makes
     * parseStatus throw.
     */
    public SessionState getOtrStatus() 
    { return otrStatus != null ? OtrStatusConverter.parseStatus(otrStatus) : null; }

    @Override
    protected void putField(ContentValues values, String column) {
        // Covers every column of COLUMNS except _id; any other name throws.
        switch(column) {
            case "key":
                values.put(column, key);
                break;
            case "user_id":
                values.put(column, userId);
                break;
            case "group_id":
                values.put(column, groupId);
                break;
            case "history_duration":
                values.put(column, historyDuration);
                break;
            case "hide_messages":
                values.put(column, hideMessages);
                break;
            case "destruction_timeout":
                values.put(column, destructionTimeout);
                break;
            case "creation_time":
                DateTime creation = creationTime;
                // Stored as epoch milliseconds, or NULL when creationTime is unset.
                values.put(column, creation != null ? creation.getMillis() : null);
                break;
            case "otr_status":
                values.put(column, otrStatus);
                break;
            case "otr_reset_time":
                values.put(column, otrResetTime);
                break;
            case "sent_index":
                values.put(column, sentIndex);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + column);
        }
    }

    public Chat() {}

    public static Chat fromCursor(Cursor cursor) { return fromCursor(cursor, 0); }

    /**
     * Reads 11 consecutive columns starting at start, in COLUMNS order; for example, start 5 reads
     * columns 5 to 15. Returns null when CursorUtils.isValid rejects the cursor or when the _id
     * column at start is null.
     */
    public static Chat fromCursor(Cursor cursor, int start)
    {
        Chat chat = null;
        if (CursorUtils.isValid(cursor) && !cursor.isNull(start)) {
            chat = new Chat();
            int i = start;
            chat.id = cursor.getLong(i++);
            chat.key = cursor.getString(i++);
            chat.userId = CursorUtils.getLongOrNull(cursor, i++);
            chat.groupId = CursorUtils.getLongOrNull(cursor, i++);
            chat.historyDuration = CursorUtils.getLongOrNull(cursor, i++);
            chat.hideMessages = CursorUtils.getBooleanOrNull(cursor, i++);
            // A NULL destruction_timeout reads as 0, which matches the field's default.
            chat.destructionTimeout = CursorUtils.getLongOrDefault(cursor, i++, 0);
            chat.creationTime = CursorUtils.getDateTime(cursor, i++);
            chat.otrStatus = cursor.getString(i++);
            chat.otrResetTime = cursor.getLong(i++);
            chat.sentIndex = cursor.getLong(i++);
        }
        return chat;
    }

    /**
     * true if hide messages is enabled for the chat.
     *
     * Falls back to the session default when the chat has no own setting,
     * and is always false while the feature is disabled.
     *
     * @return true if hide messages is enabled
     * @see com.sellerio.lib.FeatureFlags#hideMessagesEnabled
     */
    public boolean isHideMessagesEnabled() {
        // The session is looked up only when the flag is on and the chat has no value of its own,
        // so a chat with hideMessages set never touches the session.
        return FeatureFlags.hideMessagesEnabled
                ? (hideMessages != null ? hideMessages : CoreManager.getInstance().requireSession().getSettings().isHideMessages())
                : false;
    }

    /**
     * the duration for which chat messages are kept.
     *
     * @return the history duration of the chat, or the session default if it is unset
     */
    public long getHistoryDuration() {
        // requireSession is reached only when historyDuration is null.
        return historyDuration != null ? historyDuration
                : CoreManager.getInstance().requireSession().getSettings().getHistoryDuration();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the row id alone, so two unsaved chats that both have id 0 compare equal.
        return o instanceof Chat && ((Chat)o).id == id;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so ids that differ only above bit 31 share a hash, while
        // equals still tells them apart.
        return (int)id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor field for field. Boxed fields go
        // through writeSerializable so that a null value survives the round trip.
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeSerializable(userId);
        dest.writeSerializable(groupId);
        dest.writeSerializable(historyDuration);
        dest.writeSerializable(hideMessages);
        dest.writeLong(destructionTimeout);
        ParcelUtils.writeDateTime(dest, creationTime);
        dest.writeString(otrStatus);
        dest.writeLong(otrResetTime);
        dest.writeLong(sentIndex);
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    /**
     * Reads in exactly the order that writeToParcel wrote.
     */
    private Chat(Parcel src) {
        id = src.readLong();
        key = src.readString();
        userId = (Long) src.readSerializable();
        groupId = (Long) src.readSerializable();
        historyDuration = (Long) src.readSerializable();
        hideMessages = (Boolean) src.readSerializable();
        destructionTimeout = src.readLong();
        creationTime = ParcelUtils.readDateTime(src);
        otrStatus = src.readString();
        otrResetTime = src.readLong();
        sentIndex = src.readLong();
    }
}
