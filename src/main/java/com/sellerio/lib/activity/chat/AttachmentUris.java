/*
 * Carries the two Uris of one photo capture, the content Uri shared with camera apps and the file
 * Uri that the photo is read from, and writes them into a Parcel so they can be stored in saved
 * state.
 */
package com.sellerio.lib.activity.chat;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.sdk.utils.Preconditions;

public class AttachmentUris implements Parcelable {

    public final Uri contentUri;
    public final Uri fileUri;

    public AttachmentUris(Uri contentUri, Uri fileUri) {
        // Both Uris are required here. The Parcel constructor does not check for null again.
        this.contentUri = Preconditions.checkNotNull(contentUri);
        this.fileUri = Preconditions.checkNotNull(fileUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is contentUri then fileUri. The private constructor reads them back in that
        // same order, so the two must change together.
        out.writeParcelable(contentUri, flags);
        out.writeParcelable(fileUri, flags);
    }

    private AttachmentUris(Parcel in) {
        // Uri's own class loader is passed so that readParcelable can rebuild the Uri objects.
        this.contentUri = in.readParcelable(Uri.class.getClassLoader());
        this.fileUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<AttachmentUris> CREATOR
            = new Parcelable.Creator<AttachmentUris>() {
        public AttachmentUris createFromParcel(Parcel in) {
            return new AttachmentUris(in);
        }

        public AttachmentUris[] newArray(int size) {
            return new AttachmentUris[size];
        }
    };
}
