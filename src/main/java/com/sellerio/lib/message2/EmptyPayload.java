/*
 * A message with no fields that dispatches to visitScreenshotTaken. writeToParcel writes nothing,
 * and the CREATOR builds a new instance without reading the source, so all instances are alike.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

/**
 * Empty message payload.
 */
public class EmptyPayload implements Message {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitScreenshotTaken(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<EmptyPayload> CREATOR = new Creator<EmptyPayload>() {
        @Override
        public EmptyPayload createFromParcel(Parcel source) {
            return new EmptyPayload();
        }

        @Override
        public EmptyPayload[] newArray(int size) {
            return new EmptyPayload[size];
        }
    };
}
