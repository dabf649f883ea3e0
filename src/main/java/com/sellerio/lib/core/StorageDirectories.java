package com.sellerio.lib.core;

import android.content.Context;

import com.sellerio.lib.util.DiskCache;

import java.io.File;

/**
 * The app's storage directories: named cache directories under the context's cache directory, and
 * a root for user data.
 */
public class StorageDirectories {
	private final Context context;
	private final File userDataRoot;

	public StorageDirectories(Context context, File userDataRoot) {
		this.context = context;
		this.userDataRoot = userDataRoot;
	}

	public DiskCache directory(String name) {
		return new DiskCache(new File(context.getCacheDir(), name));
	}
}
