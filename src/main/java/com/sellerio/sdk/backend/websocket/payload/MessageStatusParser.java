/*
 * Maps a status string to MessageStatus: "delivered" and "read" give their constants, and anything
 * else gives null.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.sellerio.sdk.backend.MessageStatus;

public class MessageStatusParser {
    public static MessageStatus parseStatus( String status ) {
        MessageStatus result;
        // Matching is exact and case-sensitive, so "Read" yields null; a null status throws
        // NullPointerException from the string switch.
        switch( status ) {
            case( "delivered" ):
                result = MessageStatus.DELIVERED;
                break;
            case( "read" ):
                result = MessageStatus.READ;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }
}
