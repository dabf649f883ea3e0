/*
 * A message that names another message by its packet id and dispatches to visitDeleteMessage. The
 * id is its only state, and it travels through a Parcel as one string.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class PacketId implements Message {

    @SerializedName("packetId")
    private final String packetId;

    public PacketId(String packetId) {
        // The public constructor rejects a null id through the precondition check, while the
        // Parcel constructor stores whatever string was written.
        this.packetId = Preconditions.checkNotNull(packetId);
    }

    public String getPacketId() {
        return packetId;
    }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitDeleteMessage(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packetId);
    }

    protected PacketId(Parcel in) {
        packetId = in.readString();
    }

    public static final Creator<PacketId> CREATOR = new Creator<PacketId>() {
        @Override
        public PacketId createFromParcel(Parcel source) {
            return new PacketId(source);
        }

        @Override
        public PacketId[] newArray(int size) {
            return new PacketId[size];
        }
    };
}
