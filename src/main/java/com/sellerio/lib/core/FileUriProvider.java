/*
 * Wraps the support-library FileProvider: its authority is looked up once at construction through
 * AndroidCompat, and each file is then mapped to a content URI under that authority.
 */
package com.sellerio.lib.core;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;

import java.io.File;

public class FileUriProvider {
	private final Context context;
	private final String authority;

	public FileUriProvider(Context context) {
		this.context = Preconditions.checkNotNull(context);
		this.authority =
				AndroidCompat.getProviderAuthority(this.context,
						FileProvider.class);
	}

	/**
	 * FileProvider rejects files outside its configured paths with an IllegalArgumentException.
	 */
	public Uri getUriForFile(File file) {
		return FileProvider.getUriForFile(context, authority, file);
	}
}
