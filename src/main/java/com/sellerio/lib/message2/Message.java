package com.sellerio.lib.message2;

import android.os.Parcelable;

/**
 * Object representing message payload including content, type, etc.
 */
public interface Message extends Parcelable {
    <TResult> TResult accept(MessageVisitor<TResult> visitor);
}
