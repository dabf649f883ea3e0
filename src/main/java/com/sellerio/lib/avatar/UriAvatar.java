/*
 * Avatar that refers to an image by URI. Two instances are equal and hash alike when their URIs
 * are equal. The parcel form is just the URI written as a nested Parcelable, which the private
 * constructor reads back with Uri's class loader.
 */
package com.sellerio.lib.avatar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class UriAvatar implements Avatar {

    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<UriAvatar> CREATOR = new Parcelable.Creator<UriAvatar>() {
        @Override
        public UriAvatar createFromParcel(Parcel source) {
            return new UriAvatar(source);
        }

        @Override
        public UriAvatar[] newArray(int size) {
            return new UriAvatar[size];
        }
    };
    public final Uri uri;

    public UriAvatar(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof UriAvatar)) {
            return false;
        }

        UriAvatar other = (UriAvatar) o;
        return this.uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
    }

    private UriAvatar(Parcel source) {
        this.uri = source.readParcelable(Uri.class.getClassLoader());
    }
}
