package com.sellerio.lib.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A directory of cached files. Files for a URI are named after the URI's SHA-1, so one URI always
 * maps to the same file. Directories are made on first use.
 */
public class DiskCache {
	private final File root;

	public DiskCache(File root) {
		this.root = root;
	}

	public File getRoot() {
		root.mkdirs();
		return root;
	}

	public DiskCache subDir(String name) {
		return new DiskCache(new File(root, name));
	}

	public File fileFor(Uri uri) {
		return new File(getRoot(), sha1(uri.toString()));
	}

	/**
	 * A new empty file with a unique name, or null when it cannot be made.
	 */
	public File createTempFile(String prefix, String suffix) {
		try {
			return File.createTempFile(prefix, suffix, getRoot());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A new empty file in the given sub directory, its unique name ending with the given suffix, or
	 * null when it cannot be made.
	 */
	public File createFile(String directory, String suffix) {
		return subDir(directory).createTempFile(directory, suffix);
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
