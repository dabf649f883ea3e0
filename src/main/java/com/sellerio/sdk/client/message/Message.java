/*
 * Opaque message handle that SelleRioClient creates, sends and lists, and for which it resolves
 * content download Uris.
 */
package com.sellerio.sdk.client.message;

public interface Message {
}
