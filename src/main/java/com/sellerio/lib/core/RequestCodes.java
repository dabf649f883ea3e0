package com.sellerio.lib.core;

/**
 * Request codes of startActivityForResult and requestPermissions. Each is distinct and fits in 16
 * bits, so a result or a permission grant always finds the request that asked for it.
 */
public final class RequestCodes {
	public static final int REGISTRATION = 1;
	public static final int REGISTRATION_COMPLETE = 2;
	public static final int LOCK_SCREEN = 3;
	public static final int PATTERN_LOCK = 4;
	public static final int PIN_LOCK = 5;
	public static final int PICK_IMAGE = 6;
	public static final int EDIT_AVATAR = 7;
	public static final int CONTACT_INFO = 8;
	public static final int GROUP_SETTINGS = 9;
	public static final int REQUEST_PICK_ATTACHMENT = 10;
	public static final int REQUEST_VIEW_MESSAGE = 11;

	// permission requests
	public static final int REQUEST_WRITE_STORAGE = 101;
	public static final int REQUEST_RECORD_AUDIO = 102;
	public static final int RECORD_AUDIO = 103;
	public static final int RECORD_AUDIO_PERMISSION = 104;
	public static final int STORAGE_PERMISSION = 105;

	private RequestCodes() {
	}
}
