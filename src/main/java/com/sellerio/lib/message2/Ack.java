/*
 * A message with no fields that dispatches to visitUnsupported. It writes nothing to a Parcel, and
 * its CREATOR builds a fresh instance without reading the source, so every instance is alike.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class Ack implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitUnsupported(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<Ack> CREATOR = new Creator<Ack>() {
        @Override
        public Ack createFromParcel(Parcel source) {
            return new Ack();
        }

        @Override
        public Ack[] newArray(int size) {
            return new Ack[size];
        }
    };
}
