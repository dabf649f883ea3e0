/*
 * Holds one update's details in final fields, with checks on the version name and Uri at
 * construction.
 */
package com.sellerio.sdk.backend;

import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

public class AppUpdateImpl implements AppUpdate {

    private final int versionCode;
    private final String versionName;
    private final Uri downloadUri;
    private final String description;

    public AppUpdateImpl(int versionCode, String versionName, Uri downloadUri, String description) {
        this.versionCode = versionCode;
        // The version name goes through checkNotEmpty and the Uri through checkNotNull;
        // versionCode takes any int and description is stored unchecked, so it may be null.
        this.versionName = Preconditions.checkNotEmpty(versionName);
        this.downloadUri = Preconditions.checkNotNull(downloadUri);
        this.description = description;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public Uri getDownloadUri() {
        return downloadUri;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
