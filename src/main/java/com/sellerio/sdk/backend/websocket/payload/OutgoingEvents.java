/*
 * Batch of outgoing message sends and status updates stamped with a timestamp, serialized under
 * the keys timestamp, messages and statuses and nested by OutgoingEventsWrapper.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class OutgoingEvents {
    @SerializedName( value = "timestamp" )
    public final long timestamp;

    @SerializedName( value = "messages" )
    public final Collection<SendMessagesRequest> messages;

    @SerializedName( value = "statuses" )
    public final Collection<MessageStatusRequest> statuses;

    public OutgoingEvents( Collection<SendMessagesRequest> messages, Collection<MessageStatusRequest> statuses, long timestamp ) {
        // Both collections pass through Preconditions.checkNotNull before being stored; empty
        // collections are accepted, so a batch may carry only statuses.
        this.messages = Preconditions.checkNotNull( messages );
        this.statuses = Preconditions.checkNotNull( statuses );
        this.timestamp = timestamp;
    }
}
