/*
 * Holds messages keyed by id in a LongSparseArray and parcels them as a count followed by each
 * message. Adding a message whose id is already present replaces the stored one, so addAll merges
 * with the other buffer winning on duplicate ids. The Parcel constructor reads back exactly the
 * count written and re-adds each message through add.
 */
package com.sellerio.lib.activity.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.lib.data.model.Message;

public class MessageBuffer implements Parcelable {

    private final android.support.v4.util.LongSparseArray<Message> items =
            new android.support.v4.util.LongSparseArray<Message>();

    public MessageBuffer() {
    }

    public void add(Message message) {
        items.put(message.id, message);
    }

    public Message get(long key) {
        return items.get(key);
    }

    public void addAll(MessageBuffer other) {
        for (int i = 0; i < other.items.size(); ++i) {
            add(other.items.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reading constructor knows how many parcelables follow, in
        // the same order.
        dest.writeInt(items.size());
        for (int i = 0; i < items.size(); ++i) {
            Message entry = items.valueAt(i);
            dest.writeParcelable(entry, flags);
        }
    }

    private MessageBuffer(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            Message entry = in.readParcelable(Message.class.getClassLoader());
            add(entry);
        }
    }

    public static final Parcelable.Creator<MessageBuffer> CREATOR = new Parcelable.Creator<MessageBuffer>() {
        @Override
        public MessageBuffer createFromParcel(Parcel in) {
            return new MessageBuffer(in);
        }

        @Override
        public MessageBuffer[] newArray(int size) {
            return new MessageBuffer[size];
        }
    };

}
