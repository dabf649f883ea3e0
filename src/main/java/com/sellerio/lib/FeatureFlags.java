/*
 * Fixed switches: message hiding and update checks are on, and embedded mode and the login home
 * button are off.
 */
package com.sellerio.lib;

public final class FeatureFlags {

	public static final Boolean hideMessagesEnabled = true;
    public static final Boolean hideMessagesSupported = true;
    public static final Boolean updateCheckSupported = true;
    public static final Boolean embedded = false;
    public static final Boolean showLoginHomeButton = false;
}
