package com.sellerio.sdk.client.message;

/**
 * Produced by SelleRioClient.createAudioContent from a Uri.
 */
public interface AudioContent extends Content {
}
