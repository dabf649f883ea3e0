/*
 * A MediaAttachment subtype that adds no fields and only changes dispatch, to visitVideo.
 * ResultVisitor routes that call on to visitFileDefault, and the private Parcel constructor reads
 * the inherited MediaAttachment layout.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class PhotoAttachment extends MediaAttachment {

    public PhotoAttachment() { }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitVideo(this);
    }

    private PhotoAttachment(Parcel in) {
        super(in);
    }

    public static final Creator<PhotoAttachment> CREATOR = new Creator<PhotoAttachment>() {
        @Override
        public PhotoAttachment createFromParcel(Parcel source) {
            return new PhotoAttachment(source);
        }

        @Override
        public PhotoAttachment[] newArray(int size) {
            return new PhotoAttachment[size];
        }
    };
}
