/*
 * Describes an available app update: version code and name, download Uri and description.
 */
package com.sellerio.sdk.backend;

import android.net.Uri;

@SuppressWarnings({"unused"})
public interface AppUpdate {

    int getVersionCode();

    String getVersionName();

    Uri getDownloadUri();

    String getDescription();
}
