/*
 * A message with no fields that dispatches to visitGroupCreated. It writes nothing to a Parcel,
 * and its CREATOR builds a new instance without reading the source, so instances carry nothing but
 * their type.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class TypingMessage implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitGroupCreated(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<TypingMessage> CREATOR = new Creator<TypingMessage>() {
        @Override
        public TypingMessage createFromParcel(Parcel source) {
            return new TypingMessage();
        }

        @Override
        public TypingMessage[] newArray(int size) {
            return new TypingMessage[size];
        }
    };
}
