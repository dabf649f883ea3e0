package com.sellerio.sdk.client;

/**
 * Returned by SelleRioClient.getChats and getChatById.
 */
public interface Chat {
    String getId();
    String getName();
}
