package com.sellerio.lib;

/**
 * Build-time switches held as boxed Booleans: the first three are on, the last two off.
 */
public final class FeatureFlags {

	public static final Boolean firstFlag = true;
    public static final Boolean secondFlag = true;
    public static final Boolean thirdFlag = true;
    public static final Boolean fourthFlag = false;
    public static final Boolean fifthFlag = false;
}
