package com.sellerio.sdk.client;

/**
 * Returned by SelleRioClient.getChatMembers.
 */
public interface User {
    String getId();
    String getName();
}
