/*
 * A file attachment with pixel dimensions and an optional thumbnail, which has its own remote and
 * local URIs, dimensions and sizes. Visitors receive it through visitPicture. Its parcel layout
 * appends these eight fields after the FileAttachment fields, and the Parcel constructor reads
 * them back in the same order after super(in), so PhotoAttachment inherits the whole layout.
 */
package com.sellerio.lib.message2;

import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class MediaAttachment extends FileAttachment {

    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("thumbnailUrl")
    public Uri thumbnailUrl;
    @SerializedName("localThumbnailUrl")
    public Uri localThumbnailUrl;
    @SerializedName("thumbnailWidth")
    public int thumbnailWidth;
    @SerializedName("thumbnailHeight")
    public int thumbnailHeight;
    /**
     * These thumbnail sizes mirror fileSize and encryptedFileSize, but nothing in this class
     * chooses between them the way getEffectiveFileSize does.
     */
    @SerializedName("thumbnailFileSize")
    public long thumbnailFileSize;
    @SerializedName("thumbnailEncryptedFileSize")
    public long thumbnailEncryptedFileSize;

    /**
     * Leaves every field at zero or null for callers or Gson to fill.
     */
    public MediaAttachment() { }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitPicture(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        // Uri is itself Parcelable, and a null thumbnail URI is written and read back as null.
        dest.writeParcelable(thumbnailUrl, flags);
        dest.writeParcelable(localThumbnailUrl, flags);
        dest.writeInt(thumbnailWidth);
        dest.writeInt(thumbnailHeight);
        dest.writeLong(thumbnailFileSize);
        dest.writeLong(thumbnailEncryptedFileSize);
    }

    protected MediaAttachment(Parcel in) {
        super(in);
        width = in.readInt();
        height = in.readInt();
        thumbnailUrl = in.readParcelable(Uri.class.getClassLoader());
        localThumbnailUrl = in.readParcelable(Uri.class.getClassLoader());
        thumbnailWidth = in.readInt();
        thumbnailHeight = in.readInt();
        thumbnailFileSize = in.readLong();
        thumbnailEncryptedFileSize = in.readLong();
    }

    public static final Creator<MediaAttachment> CREATOR = new Creator<MediaAttachment>() {
        @Override
        public MediaAttachment createFromParcel(Parcel source) {
            return new MediaAttachment(source);
        }

        @Override
        public MediaAttachment[] newArray(int size) {
            return new MediaAttachment[size];
        }
    };
}
