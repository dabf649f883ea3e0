/*
 * Exposes the "picasso" directory of StorageDirectories as a DiskCache, built from the given
 * context and user data root.
 */
package com.sellerio.lib.core;

import android.content.Context;

import com.sellerio.lib.util.DiskCache;

import java.io.File;

class PicassoCache extends StorageDirectories {
	public PicassoCache(Context context, File userDataRoot) {
		super(context, userDataRoot);
	}

	public DiskCache getPicassoCache() {
		return directory("picasso");
	}
}
