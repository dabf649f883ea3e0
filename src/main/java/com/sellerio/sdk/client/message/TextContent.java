package com.sellerio.sdk.client.message;

/**
 * Produced by SelleRioClient.createTextContent from a String.
 */
public interface TextContent extends Content {
}
