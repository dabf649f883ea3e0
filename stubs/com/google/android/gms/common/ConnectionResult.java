package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' result codes: only the success code is used.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
