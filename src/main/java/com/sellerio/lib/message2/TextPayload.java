/*
 * A message carrying one string, exposed through getText and dispatched to visitText.
 * writeToParcel writes the string as its only value, and the private Parcel constructor reads it
 * back.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

public class TextPayload implements Message {

    /**
     * The text is stored as given, null included, and Parcel string writing carries a null through
     * unchanged.
     */
    private final String text;

    public TextPayload(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitText(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    private TextPayload(Parcel in) {
        text = in.readString();
    }

    public static final Creator<TextPayload> CREATOR = new Creator<TextPayload>() {
        @Override
        public TextPayload createFromParcel(Parcel source) {
            return new TextPayload(source);
        }

        @Override
        public TextPayload[] newArray(int size) {
            return new TextPayload[size];
        }
    };
}
