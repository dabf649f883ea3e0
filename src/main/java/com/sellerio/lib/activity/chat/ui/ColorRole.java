package com.sellerio.lib.activity.chat.ui;

/**
 * Color roles used by status icons.
 */
enum ColorRole {
	/**
	 * ACTIVE resolves to the theme's secondary color, and NEGATIVE to a fixed color resource.
	 */
	ACTIVE,
	NEGATIVE
}
