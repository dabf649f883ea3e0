/*
 * Parcelable control message with no state, so any two instances are interchangeable and CREATOR
 * builds a fresh one without reading anything.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

/**
 * Dispatches to visitIdentityVerificationFailed. Has no fields, so the parcel is empty in both
 * directions.
 */
public class IdentityVerificationFailed implements ControlMessage {

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitIdentityVerificationFailed(this);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<IdentityVerificationFailed> CREATOR = new Creator<IdentityVerificationFailed>() {
        @Override
        public IdentityVerificationFailed createFromParcel(Parcel source) {
            // Reads nothing, matching writeToParcel, so the parcel position is left where it was
            // for whatever follows.
            return new IdentityVerificationFailed();
        }

        @Override
        public IdentityVerificationFailed[] newArray(int size) {
            // Required by Parcelable.Creator to build typed arrays.
            return new IdentityVerificationFailed[size];
        }
    };
}
