package com.sellerio.lib.model;

/**
 * Posted when the app comes to the foreground or goes to the background; the new state is
 * CoreManager.getAppState().
 */
public class AppStateChangedEvent {
}
