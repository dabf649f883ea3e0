/*
 * A chat message row stored in the message table, holding its payload both as type and data
 * strings and as a decoded message2 content object. getContent decodes lazily and drops the
 * string, and setContent replaces the object and clears the string. putField re-encodes content
 * when data is null, so only one form needs to be current. The same fields are read by position
 * from a cursor, written by name to ContentValues, and written and read in a fixed order through a
 * Parcel. Helpers check authorship against the current session, compute self-destruction time
 * left, and convert session ciphertext lists to and from JSON.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.gson.reflect.TypeToken;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.lib.message2.MessageUtils;
import com.sellerio.lib.message2.TypeNameVisitor;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.lib.util.GsonHelper;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public class Message extends KeyedValuesBuilder implements Parcelable {

    public long id;
    public String deliveryId;
    public long chatId;
    public long authorId;
    /**
     * type and data are private so they stay in step with content; data is null whenever content
     * is the current form.
     */
    private String type;
    private String data;
    private com.sellerio.lib.message2.Message content;    // decoded and cached data
    public DateTime creationTime;
    /**
     * Epoch milliseconds of the last change; getRemainingTime counts the destruction timeout from
     * this moment.
     */
    public long lastChangedTime;
    public String status;

    public DateTime sentTime;
    public String readStatus;
    public long sentIndex;
    /**
     * Seconds before destruction once the message is read; zero means getRemainingTime reports no
     * countdown.
     */
    public long destructionTimeout = 0;
    public boolean invisible;
    public String ciphertexts;

    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }

    public Message() {}

    /**
     * The field order mirrors writeToParcel exactly; the content object is restored with its own
     * class loader and may come back null.
     */
    private Message(Parcel source) {
        id = source.readLong();
        deliveryId = source.readString();
        chatId = source.readLong();
        authorId = source.readLong();
        type = source.readString();
        data = source.readString();
        content = source.readParcelable(com.sellerio.lib.message2.Message.class.getClassLoader());
        creationTime = ParcelUtils.readDateTime(source);
        lastChangedTime = source.readLong();
        status = source.readString();
        sentTime = ParcelUtils.readDateTime(source);
        destructionTimeout = source.readLong();
        readStatus = source.readString();
        sentIndex = source.readLong();
        invisible = ParcelUtils.readBoolean(source);
        ciphertexts = source.readString();
    }

    public Message(Message msg) {
        Preconditions.checkNotNull(msg);
        this.id = msg.id;
        this.deliveryId = msg.deliveryId;
        this.chatId = msg.chatId;
        this.authorId = msg.authorId;
        this.type = msg.type;
        this.data = msg.data;
        // Shares the decoded content object with the original rather than copying it.
        this.content = msg.content;
        this.creationTime = msg.creationTime;
        this.lastChangedTime = msg.lastChangedTime;
        this.status = msg.status;
        this.sentTime = msg.sentTime;
        this.destructionTimeout = msg.destructionTimeout;
        this.readStatus = msg.readStatus;
        this.sentIndex = msg.sentIndex;
        this.invisible = msg.invisible;
        this.ciphertexts = msg.ciphertexts;
    }

    @Override
    public long getRowId() {
        return this.id;
    }

    @Override
    public void setRowId(long rowId) {
        this.id = rowId;
    }

    public String getType() {
        return type;
    }

    public com.sellerio.lib.message2.Message getContent() {
        // Decodes from type and data on first use and caches the result; because data is cleared
        // afterwards, putField will re-encode from content. If decoding yields null, checkNotNull
        // below rejects it.
        if (content == null) {
            content = MessageUtils.decode(type, data);
            data = null;    // only decode one time
        }
        return Preconditions.checkNotNull(content);
    }

    public void setContent(com.sellerio.lib.message2.Message content) {
        // Compared by reference, so passing the object already held does nothing; a new object
        // clears data and recomputes type from the content's visitor.
        if (this.content != content) {
            this.content = content;
            this.data = null;      // clear, will encode again
            TypeNameVisitor visitor = new TypeNameVisitor();
            this.type = this.content.accept(visitor);
        }
    }

    /**
     * fromCursor and readId depend on this positional order, so the id must stay first.
     */
    public static final String[] COLUMNS = {
            BaseColumns._ID,
            "delivery_id", "chat_id", "author_id",
            "type", "data",
            "creation_time", "last_changed_time", "status",
            "sent_time", "destruction_timeout", "read_status",
            "sent_index",
            "invisible",
            "ciphertexts",
    };

    @Override
    protected IdTableSpec getRowSchema() {
        return TABLE;
    }

    @Override
    protected void putField(ContentValues values, String field) {
        switch (field) {
            case "delivery_id":
                values.put("delivery_id", deliveryId);
                break;
            case "chat_id":
                values.put("chat_id", chatId);
                break;
            case "author_id":
                values.put("author_id", authorId);
                break;
            case "type":
                values.put("type", type);
                break;
            case "data":
                // Writes the stored string when present and otherwise encodes the decoded content,
                // so a message changed through setContent is saved with fresh data.
                values.put("data", data != null ? data : MessageUtils.encode(content));
                break;
            case "creation_time":
                // Times are written as epoch milliseconds, or SQL NULL when unset.
                values.put("creation_time", creationTime != null ? Long.valueOf(creationTime.getMillis()) : null);
                break;
            case "last_changed_time":
                values.put("last_changed_time", lastChangedTime);
                break;
            case "sent_time":
                values.put("sent_time", sentTime != null ? Long.valueOf(sentTime.getMillis()) : null);
                break;
            case "status":
                values.put("status", status);
                break;
            case "read_status":
                values.put("read_status", readStatus);
                break;
            case "destruction_timeout":
                values.put("destruction_timeout", destructionTimeout);
                break;
            case "sent_index":
                values.put("sent_index", this.sentIndex);
                break;
            case "invisible":
                values.put("invisible", invisible);
                break;
            case "ciphertexts":
                values.put("ciphertexts", ciphertexts);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + field);
        }
    }

    public static final IdTableSpec TABLE = new IdTableSpec() {
        @Override
        public String getTableName() {
            return "message";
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
    public boolean equals(Object o) {
        return (o instanceof Message) && ((Message) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same value Long.hashCode gives; like
        // equals, it uses only id.
        return (int) (id ^ (id >>> 32));
    }

    public static Message fromCursor(Cursor cursor) {
        return fromCursor(cursor, 0);
    }

    public static Message fromCursor(Cursor cursor, int offset) {
        Message row = null;
        // Null for an invalid cursor or a NULL id at the offset; content stays null here and is
        // decoded on the first getContent call.
        if (CursorUtils.isValid(cursor) && !cursor.isNull(offset)) {
            row = new Message();
            int index = offset;
            row.id = cursor.getLong(index++);
            row.deliveryId = cursor.getString(index++);
            row.chatId = cursor.getLong(index++);
            row.authorId = cursor.getLong(index++);
            row.type = cursor.getString(index++);
            row.data = cursor.getString(index++);
            row.creationTime = CursorUtils.getDateTime(cursor, index++);
            row.lastChangedTime = cursor.getLong(index++);
            row.status = cursor.getString(index++);
            row.sentTime = CursorUtils.getDateTime(cursor, index++);
            row.destructionTimeout = cursor.getLong(index++);
            row.readStatus = cursor.getString(index++);
            row.sentIndex = cursor.getLong(index++);
            // Any positive stored integer counts as invisible.
            row.invisible = cursor.getInt(index++) > 0;
            row.ciphertexts = cursor.getString(index++);
        }
        return row;
    }

    public boolean isOwn() {
        return isCurrentUser(authorId);
    }

    public static boolean isCurrentUser(long uid) {
        // Compares with the user id of the current session, so the result changes when the session
        // does.
        return uid == CoreManager.getInstance().requireSession().getUserId();
    }

    public static long readId(Cursor cursor) {
        // Assumes the id is the first projected column, as it is in COLUMNS.
        return cursor.getLong(0);
    }

    public long getRemainingTime() {
        // The countdown only applies once the message is read in either direction. For a 30-second
        // timeout changed at time T and checked at T plus 10000 ms, 20000 ms remain, and the
        // result is clamped to zero once expired. Returns -1 when there is no timeout or the
        // message is unread.
        if (this.destructionTimeout > 0 && ("in_read".equals(this.readStatus) || "out_read".equals(this.readStatus))) {
            return Math.max(this.lastChangedTime + this.destructionTimeout * 1000 - System.currentTimeMillis(), 0);
        }
        return -1;
    }

    public static String encodeSessionMessages(Collection<SessionMessage> messages) {
        return GsonHelper.toJson(messages);
    }

    public static List<SessionMessage> decodeSessionMessages(String ciphertexts) {
        // A TypeToken keeps the generic element type that erasure would lose, so Gson builds
        // SessionMessage elements instead of maps.
        Type type = new TypeToken<ArrayList<SessionMessage>>() {}.getType();
        return (List<SessionMessage>) GsonHelper.getGson().fromJson(ciphertexts, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.deliveryId);
        dest.writeLong(this.chatId);
        dest.writeLong(this.authorId);
        dest.writeString(this.type);
        dest.writeString(this.data);
        // writeParcelable records the content's class so the reader can rebuild it; a null content
        // is written as null.
        dest.writeParcelable(this.content, flags);
        ParcelUtils.writeDateTime(dest, this.creationTime);
        dest.writeLong(this.lastChangedTime);
        dest.writeString(this.status);
        ParcelUtils.writeDateTime(dest, this.sentTime);
        dest.writeLong(this.destructionTimeout);
        dest.writeString(this.readStatus);
        dest.writeLong(this.sentIndex);
        // The boolean goes through ParcelUtils, so readBoolean in the Parcel constructor must use
        // the same encoding.
        ParcelUtils.writeBoolean(dest, this.invisible);
        dest.writeString(this.ciphertexts);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
