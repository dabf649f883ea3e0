/*
 * Mutable parcelable pair of list position and pixel offset, written and read as two ints in one
 * fixed order.
 */
package com.sellerio.lib.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * First visible list position and its pixel offset from the top.
 */
public class ScrollPosition implements Parcelable {
    public int position;
    public int offset;

    /**
     * Leaves both fields at 0, the top of the list; CREATOR fills them in after construction.
     */
    public ScrollPosition() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(offset);
    }

    public static final Creator<ScrollPosition> CREATOR = new Creator<ScrollPosition>() {
        @Override
        public ScrollPosition createFromParcel(Parcel in) {
            ScrollPosition scrollPosition = new ScrollPosition();
            // Reads must follow the order of writeToParcel: position first, then offset.
            scrollPosition.position = in.readInt();
            scrollPosition.offset = in.readInt();
            return scrollPosition;
        }

        @Override
        public ScrollPosition[] newArray(int size) {
            return new ScrollPosition[size];
        }
    };
}
