/*
 * A message with no fields that dispatches to visitGroupDeleted. Unlike the ping and pong
 * messages, it implements Message directly rather than ControlMessage. It writes nothing to a
 * Parcel, and its CREATOR returns a fresh instance without reading the source.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class PresenceMessage implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitGroupDeleted(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<PresenceMessage> CREATOR = new Creator<PresenceMessage>() {
        @Override
        public PresenceMessage createFromParcel(Parcel source) {
            return new PresenceMessage();
        }

        @Override
        public PresenceMessage[] newArray(int size) {
            return new PresenceMessage[size];
        }
    };
}
