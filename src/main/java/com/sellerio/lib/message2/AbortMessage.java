/*
 * A control message carrying one flag, whether the abort came from the local user. Visitors
 * receive it through visitIdentityVerificationAborted. In a Parcel the flag travels as a single
 * int, 1 for true and 0 for false, and the private Parcel constructor reads it back in that same
 * position.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class AbortMessage implements ControlMessage {

    /**
     * Gson reads and writes the flag under this key.
     */
    @SerializedName("abortedByLocalUser")
    private final boolean abortedByLocalUser;

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitIdentityVerificationAborted(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(abortedByLocalUser ? 1 : 0);
    }

    public AbortMessage(boolean abortedByLocalUser) {
        this.abortedByLocalUser = abortedByLocalUser;
    }

    /**
     * It reads the one int that writeToParcel wrote.
     */
    private AbortMessage(Parcel in) {
        // Any int other than 1 restores false, so only an exact 1 means the local user aborted.
        abortedByLocalUser = in.readInt() == 1;
    }

    public static final Creator<AbortMessage> CREATOR = new Creator<AbortMessage>() {
        @Override
        public AbortMessage createFromParcel(Parcel source) {
            return new AbortMessage(source);
        }

        @Override
        public AbortMessage[] newArray(int size) {
            return new AbortMessage[size];
        }
    };
}
