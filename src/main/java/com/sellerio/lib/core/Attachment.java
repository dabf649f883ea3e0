/*
 * Carries one app update's details through a Parcel: the AppUpdate constructor copies its four
 * values, and writeToParcel and CREATOR write and read them back in the same fixed order.
 */
package com.sellerio.lib.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.sdk.backend.AppUpdate;

/**
 * An available app update: version code, version name (getName), description (getMimeType) and
 * the download Uri of its APK.
 */
public class Attachment implements Parcelable {
    private final int versionCode;
    private final String name;
    private final String mimeType;
    private final Uri uri;

    public Attachment(AppUpdate update) {
        this(update.getVersionCode(), update.getVersionName(), update.getDescription(), update.getDownloadUri());
    }

    /**
     * Shared by the public constructor and CREATOR, so both paths fill the same four fields.
     */
    private Attachment(int versionCode, String name, String mimeType, Uri uri) {
        this.versionCode = versionCode;
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: the int, the name string, the description
        // string, then the Uri.
        dest.writeInt(versionCode);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two readString calls yield the name
            // and then the description, as written.
            return new Attachment(source.readInt(), source.readString(), source.readString(),
                    (Uri) source.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
