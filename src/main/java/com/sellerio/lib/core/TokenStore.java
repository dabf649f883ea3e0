package com.sellerio.lib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.model.ConnectionChangedEvent;
import com.sellerio.lib.model.SessionStartedEvent;
import com.sellerio.lib.model.TokenChangedEvent;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Map;

/**
 * Keeps the push token in SharedPreferences named after this class, together with the app version
 * it was saved under and a refresh flag.
 */
public final class TokenStore {

    private final Context context;
    private final SharedPreferences prefs;

    public TokenStore(Context context, EventBus eventBus) {
        this.context = Preconditions.checkNotNull(context);
        prefs = context.getSharedPreferences(TokenStore.class.getSimpleName(), 0);
        eventBus.register(this);
    }

    public void saveToken(String token) {
        // Saving the same token again does nothing and posts no event. TextUtils.equals treats two
        // nulls as equal.
        if (!TextUtils.equals(getToken(), token)) {
            if (token != null) {
                int version = getAppVersion(context);
                prefs.edit().putString("TOKEN", token)
                        .putInt("APP_VERSION", version)
                        .putBoolean("REFRESH_REQUIRED", false)
                        .apply();
            } else {
                // Clearing stores a null token and version 0 and leaves REFRESH_REQUIRED
                // untouched. A null token makes isTokenStale true anyway.
                prefs.edit().putString("TOKEN", null)
                        .putInt("APP_VERSION", 0)
                        .apply();
            }

            MainThread.postEvent(new TokenChangedEvent());
        }
    }

    public String getToken() {
        return prefs.getString("TOKEN", null);
    }

    public void onRemotePushMessage(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Pushes without data are ignored. A data push starts a sync only while the socket is
        // down, a sync is pending or data is not up to date, and the network is available.
        if (data != null && !data.isEmpty()) {
            CoreManager app = CoreManager.getInstance();
            if (!app.getChatManager().isSessionActive()) {
                AccountStore store = app.getAccountStore();
                if (store.isSyncPending() || !store.isUpToDate()) {
                    if (app.isOnline()) {
                        app.startSync();
                    }
                }
            }
        }
    }

    /**
     * Returns the app's version code; it is stored with the token so that an upgrade
     * makes the token stale.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isTokenStale() {
        return prefs.getString("TOKEN", null) == null
            || prefs.getBoolean("REFRESH_REQUIRED", true)
            || prefs.getInt("APP_VERSION", 0) != getAppVersion(context);
    }

    /** A refresh was requested and no token has been saved since (an unregistered token stays off). */
    public boolean isRefreshRequired() {
        return prefs.getBoolean("REFRESH_REQUIRED", true);
    }

    public void requestTokenRefresh() {
        // The flag is set before the request, so isTokenStale stays true until saveToken stores a
        // new token and clears it.
        prefs.edit().putBoolean("REFRESH_REQUIRED", true).apply();
        CoreManager.getInstance().getSessionManager().refreshDeviceTokenAsync();
    }

    @Subscribe
    public void onEvent(SessionStartedEvent response) {
        Context context = CoreManager.getInstance().getContext();
        int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0: Google Play services are available
        if (result == 0) {
            if (isTokenStale()) {
                requestTokenRefresh();
            }
        } else {
            // Google Play services are not available on the device
            // Clear existing token if any
            saveToken(null);
        }
    }

    /**
     * Registering needs the backend session, which the sign in only starts: a refresh still
     * required when the session comes up is done then.
     */
    @Subscribe
    public void onEvent(ConnectionChangedEvent event) {
        if (CoreManager.getInstance().getChatManager().isSessionActive() && isRefreshRequired()) {
            requestTokenRefresh();
        }
    }
}
