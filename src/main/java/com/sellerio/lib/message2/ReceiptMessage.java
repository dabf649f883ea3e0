/*
 * A message with no fields that dispatches to visitGroupLeave and implements Message directly. It
 * writes nothing to a Parcel, and its CREATOR returns a fresh instance without reading the source,
 * so all instances are alike.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class ReceiptMessage implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitGroupLeave(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ReceiptMessage> CREATOR = new Creator<ReceiptMessage>() {
        @Override
        public ReceiptMessage createFromParcel(Parcel source) {
            return new ReceiptMessage();
        }

        @Override
        public ReceiptMessage[] newArray(int size) {
            return new ReceiptMessage[size];
        }
    };
}
