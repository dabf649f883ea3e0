package com.sellerio.lib.image;

/**
 * Image cache keys.
 */
public class MimeTypes {
    /**
     * The stable cache key of a message's image, from the message id, so a thumbnail keeps its
     * cache entry when its uri changes from local to remote.
     */
    public static String resolve(String messageId) {
        return "message-image:" + messageId;
    }
}
