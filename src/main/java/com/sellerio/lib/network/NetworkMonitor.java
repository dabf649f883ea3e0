package com.sellerio.lib.network;

/**
 * Tells whether the app can reach its backend now and notifies listeners when that changes.
 */
public interface NetworkMonitor {

	interface NetworkListener {
		/**
		 * Called on each change; the listener asks {@link #isOnline()} for the new state.
		 */
		void onConnectivityChanged();
	}

	boolean isOnline();

	void addListener(NetworkListener listener);

	void removeListener(NetworkListener listener);
}
