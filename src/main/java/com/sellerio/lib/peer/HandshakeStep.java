/*
 * Handshake steps; only REQUEST_SENT, REQUEST_RECEIVED and ANSWER_SENT count as in progress.
 */
package com.sellerio.lib.peer;

public enum HandshakeStep {
	IDLE,
	REQUEST_SENT,
	REQUEST_RECEIVED,
	ANSWER_SENT,
	ABORTED,
	COMPLETED;

	public boolean isInProgress() {
		return !(this == IDLE || this == ABORTED || this == COMPLETED);
	}

}
