package com.sellerio.eventbus;

/**
 * The thread a {@link Subscribe} method is called on.
 */
public enum ThreadMode {
	/** On the thread that posts the event. */
	POSTING,
	/** On the main thread: at once when posted there, else queued on the main looper. */
	MAIN
}
