package com.sellerio.lib;

/**
 * Build-time switches of the library.
 */
public final class LibConfig {
	/**
	 * Whether the attachment picker offers "other" files besides images, videos and audio.
	 */
	public static final boolean otherAttachmentsEnabled = true;

	private LibConfig() {
	}
}
