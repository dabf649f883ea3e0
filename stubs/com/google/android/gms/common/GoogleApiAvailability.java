package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (Play services are a device service that
 * is not rebuilt here): it reports the services as available, so there is never an error to
 * resolve.
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
		return null;
	}
}
