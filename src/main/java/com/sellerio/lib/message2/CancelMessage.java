/*
 * A control message with no fields that dispatches to visitIdentityVerificationSucceed. It writes
 * nothing to a Parcel, and its CREATOR returns a new instance without reading the source, so any
 * two instances are indistinguishable.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class CancelMessage implements ControlMessage {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitIdentityVerificationSucceed(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<CancelMessage> CREATOR = new Creator<CancelMessage>() {
        @Override
        public CancelMessage createFromParcel(Parcel source) {
            return new CancelMessage();
        }

        @Override
        public CancelMessage[] newArray(int size) {
            return new CancelMessage[size];
        }
    };
}
