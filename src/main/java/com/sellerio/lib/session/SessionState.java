/*
 * Session status as seen outside SecureSession; closed sessions report INACTIVE.
 */
package com.sellerio.lib.session;

public enum SessionState {
	INACTIVE,
	HANDSHAKE,
	ACTIVE
}
