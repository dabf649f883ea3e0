/*
 * Contract for objects that expose a string identifier through getId.
 */
package com.sellerio.sdk.backend.websocket.payload;

public interface Identifiable {

    String getId();

}
