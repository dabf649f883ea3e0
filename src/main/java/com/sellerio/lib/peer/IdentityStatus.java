/*
 * Outcome of a peer's identity check: unknown, verified or unverified.
 */
package com.sellerio.lib.peer;

public enum IdentityStatus {
	IDENTITY_UNKNOWN,
	IDENTITY_VERIFIED,
	IDENTITY_UNVERIFIED

}
