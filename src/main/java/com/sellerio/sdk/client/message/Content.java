/*
 * Marker type with no members; TextContent and AudioContent extend it, and createMessage accepts
 * it.
 */
package com.sellerio.sdk.client.message;

public interface Content {
}
