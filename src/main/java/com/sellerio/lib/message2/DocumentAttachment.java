/*
 * A file attachment that adds no fields and differs from its parent only in dispatch, sending
 * visitors to visitVoice. Its Parcel layout is exactly the FileAttachment layout, which the
 * inherited constructor reads.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class DocumentAttachment extends FileAttachment {

    public DocumentAttachment() { }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitVoice(this);
    }

    protected DocumentAttachment(Parcel in) {
        super(in);
    }

    public static final Creator<DocumentAttachment> CREATOR = new Creator<DocumentAttachment>() {
        @Override
        public DocumentAttachment createFromParcel(Parcel source) {
            return new DocumentAttachment(source);
        }

        @Override
        public DocumentAttachment[] newArray(int size) {
            return new DocumentAttachment[size];
        }
    };
}
