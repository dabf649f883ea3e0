/*
 * A control message with no fields that dispatches to visitIdentityVerificationStarted. It writes
 * nothing to a Parcel, and its CREATOR builds a new instance without reading the source, so
 * instances carry nothing but their type.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class PongMessage implements ControlMessage {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitIdentityVerificationStarted(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<PongMessage> CREATOR = new Creator<PongMessage>() {
        @Override
        public PongMessage createFromParcel(Parcel source) {
            return new PongMessage();
        }

        @Override
        public PongMessage[] newArray(int size) {
            return new PongMessage[size];
        }
    };
}
