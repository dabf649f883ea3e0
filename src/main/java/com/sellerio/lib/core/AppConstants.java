package com.sellerio.lib.core;

import android.net.Uri;

/**
 * Fixed values of the app: the avatar palette and its web addresses. The addresses are example
 * hosts; bucketUri is the public base of the file storage and is pointed elsewhere by a setting.
 */
public final class AppConstants {
	/**
	 * Background colours of text avatars, as ARGB values.
	 */
	public static final int[] avatarColors = {
			0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF3949AB,
			0xFF1E88E5, 0xFF00897B, 0xFF43A047, 0xFFFB8C00};

	public static final Uri termsOfServiceUri = Uri.parse("https://chat.example/terms");
	public static final Uri privacyPolicyUri = Uri.parse("https://chat.example/privacy");

	/**
	 * Invitation link; "{jid}" is replaced by the inviting user's jid.
	 */
	public static final String inviteUrlTemplate = "https://chat.example/invite/{jid}";

	/**
	 * Public base URL of the upload bucket; an uploaded object's key is appended to it.
	 */
	public static Uri bucketUri = Uri.parse("https://files.chat.example/ioscognitodemo");

	private AppConstants() {
	}
}
