package com.sellerio.lib.data.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.message2.Message;

/**
 * Base of the file payloads: holds the hex AES key the file was encrypted with, written to the
 * parcel before the subclass fields.
 */
public abstract class BaseMessage implements Message {

    @SerializedName("encryptionKey")
    public String encryptionKey;

    public BaseMessage() { }

    protected BaseMessage(Parcel in) {
        encryptionKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(encryptionKey);
    }
}
