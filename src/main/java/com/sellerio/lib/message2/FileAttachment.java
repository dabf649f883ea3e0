/*
 * Describes a transferred file, on top of the BaseMessage fields: remote and local URIs, plain and
 * encrypted sizes, a name and a MIME type. getDisplayName and getMimeType derive display values,
 * falling back from the stored fields to the remote URI and then to the file extension.
 * getEffectiveFileSize prefers the encrypted size. Subclasses write their fields after
 * super.writeToParcel and read them after super(in), so the base layout always comes first.
 */
package com.sellerio.lib.message2;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.data.model.BaseMessage;
import com.sellerio.lib.util.FileHelper;
import com.sellerio.sdk.utils.Preconditions;

public class FileAttachment extends BaseMessage {

    @SerializedName("url")
    public Uri url;
    @SerializedName("localUrl")
    public Uri localUrl;
    @SerializedName("fileSize")
    public long fileSize;
    @SerializedName("encryptedFileSize")
    public long encryptedFileSize;
    @SerializedName("fileName")
    public String fileName;
    @SerializedName("mimeType")
    public String mimeType;

    public FileAttachment() { }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitFile(this);
    }

    /**
     * Requires a non-null url, checked before fileName is consulted. An empty or null fileName
     * falls back to the URI's last path segment, so a url ending in /docs/report.pdf yields
     * report.pdf.
     */
    public String getDisplayName() {
        Preconditions.checkState(url != null);
        return !TextUtils.isEmpty(fileName) ? fileName : url.getLastPathSegment();
    }

    public String getMimeType() {
        String mimeType;
        if (!TextUtils.isEmpty(this.mimeType)) {
            mimeType = this.mimeType;
        } else {
            // Without a stored type, the display name's extension drives the lookup, so this path
            // also needs a non-null url. An extension the platform map doesn't know yields null,
            // which falls back to getDefaultMimeType.
            String extension = FileHelper.getExtension(getDisplayName());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(mimeType)) {
                // fallback
                mimeType = getDefaultMimeType();
            }
        }
        return mimeType;
    }

    /**
     * Subclasses can override this fallback to return a more specific type.
     */
    protected String getDefaultMimeType() {
        return "application/octet-stream";
    }

    public long getEffectiveFileSize() {
        // Any positive encrypted size wins. For example, encryptedFileSize 2048 with fileSize 2000
        // returns 2048, while an encrypted size of 0 or less returns fileSize.
        return encryptedFileSize > 0 ? encryptedFileSize : fileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(url, flags);
        dest.writeParcelable(localUrl, flags);
        dest.writeLong(fileSize);
        dest.writeLong(encryptedFileSize);
        dest.writeString(fileName);
        dest.writeString(mimeType);
    }

    protected FileAttachment(Parcel in) {
        super(in);
        url = in.readParcelable(Uri.class.getClassLoader());
        localUrl = in.readParcelable(Uri.class.getClassLoader());
        fileSize = in.readLong();
        encryptedFileSize = in.readLong();
        fileName = in.readString();
        mimeType = in.readString();
    }

    public static final Creator<FileAttachment> CREATOR = new Creator<FileAttachment>() {
        @Override
        public FileAttachment createFromParcel(Parcel source) {
            return new FileAttachment(source);
        }

        @Override
        public FileAttachment[] newArray(int size) {
            return new FileAttachment[size];
        }
    };
}
