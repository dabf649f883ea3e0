/*
 * Describes one download request that can be passed between components as a Parcel. Callers build
 * it with the chained setters, then start or enqueue hands it to DownloadCache. The parceled form
 * keeps the key as raw bytes and rebuilds it as an AES key on the way back.
 */
package com.sellerio.lib.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.sdk.utils.Preconditions;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * One file download for DownloadCache: the remote uri, its size if known, the key that decrypts
 * it and whether the user asked for it (then success and failure are shown). Travels to
 * FileDownloadService as the intent extra "request".
 */
public class ContactTransferRequest implements Parcelable {
    private final Uri uri;
    /**
     * Null when the size is not known; it is written with writeValue so the null survives the
     * parcel.
     */
    private Long size;
    private SecretKey key;
    private boolean userInitiated;
    /**
     * On unless a caller turns it off.
     */
    private boolean notificationVisible = true;

    public ContactTransferRequest(Uri uri) {
        this.uri = Preconditions.checkNotNull(uri);
    }

    public Uri getUri() {
        return uri;
    }

    public Long getSize() {
        return size;
    }

    public ContactTransferRequest setSize(Long size) {
        this.size = size;
        return this;
    }

    public SecretKey getKey() {
        return key;
    }

    public ContactTransferRequest setKey(SecretKey key) {
        this.key = key;
        return this;
    }

    /** True when the user started the download, so its outcome is shown. */
    public boolean getFlag() {
        return userInitiated;
    }

    public ContactTransferRequest setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
        return this;
    }

    public ContactTransferRequest setNotificationVisible(boolean notificationVisible) {
        this.notificationVisible = notificationVisible;
        return this;
    }

    /**
     * Runs the download through the DownloadCache of the current CoreManager, so
     * CoreManager.create must have run.
     */
    public void start() {
        CoreManager.getInstance().getDownloadCache().startDownload(this);
    }

    public void enqueue() {
        start();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeValue(size);
        // Only the key's encoded bytes go into the parcel; a missing key is written as a null
        // array.
        dest.writeByteArray(key != null ? key.getEncoded() : null);
        // Booleans go as 1 or 0 and are read back by comparing with 1.
        dest.writeInt(userInitiated ? 1 : 0);
        dest.writeInt(notificationVisible ? 1 : 0);
    }

    public static final Creator<ContactTransferRequest> CREATOR = new Creator<ContactTransferRequest>() {
        @Override
        public ContactTransferRequest createFromParcel(Parcel source) {
            ContactTransferRequest request = new ContactTransferRequest(
                    (Uri) source.readParcelable(Uri.class.getClassLoader()));
            request.size = (Long) source.readValue(Long.class.getClassLoader());
            byte[] key = source.createByteArray();
            // The algorithm name is not parceled; a restored key is always built from the bytes as
            // an AES key.
            request.key = key != null ? new SecretKeySpec(key, "AES") : null;
            request.userInitiated = source.readInt() == 1;
            request.notificationVisible = source.readInt() == 1;
            return request;
        }

        @Override
        public ContactTransferRequest[] newArray(int size) {
            return new ContactTransferRequest[size];
        }
    };
}
