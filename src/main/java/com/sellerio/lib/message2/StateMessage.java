/*
 * A message with no fields that dispatches to visitChatEnter. It writes nothing to a Parcel, and
 * its CREATOR builds a new instance without reading the source, so instances carry nothing but
 * their type.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class StateMessage implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitChatEnter(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<StateMessage> CREATOR = new Creator<StateMessage>() {
        @Override
        public StateMessage createFromParcel(Parcel source) {
            return new StateMessage();
        }

        @Override
        public StateMessage[] newArray(int size) {
            return new StateMessage[size];
        }
    };
}
