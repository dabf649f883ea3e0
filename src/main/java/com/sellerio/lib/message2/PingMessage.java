/*
 * A control message with no fields that dispatches to visitIdentityVerificationRequested. It
 * writes nothing to a Parcel, and its CREATOR builds a new instance without reading the source, so
 * instances carry nothing but their type.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class PingMessage implements ControlMessage {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitIdentityVerificationRequested(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<PingMessage> CREATOR = new Creator<PingMessage>() {
        @Override
        public PingMessage createFromParcel(Parcel source) {
            return new PingMessage();
        }

        @Override
        public PingMessage[] newArray(int size) {
            return new PingMessage[size];
        }
    };
}
