/*
 * Exposes the session's own guid, the single value a session carries.
 */
package com.sellerio.sdk.backend;

public interface BackendSession {

    String getSelfGuid();
}
