package com.sellerio.lib.core;

/**
 * How far the app is in the foreground. A higher level includes the lower ones.
 */
public enum AppState {
	/** No screen of the app is started. */
	BACKGROUND(0),
	/** At least one screen of the app is started. */
	UI(1);

	private final int level;

	AppState(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
