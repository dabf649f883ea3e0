package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (a push service that is not rebuilt here): the push token
 * is made once per install and kept in the app's preferences.
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized String getToken() {
		SharedPreferences prefs = ActivityThread.currentApplication()
				.getSharedPreferences("com.google.firebase.iid", 0);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
