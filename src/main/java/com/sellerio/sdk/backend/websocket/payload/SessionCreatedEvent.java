/*
 * Event built for subType "session_created", carrying sessionInfo with a "my" SessionKey and a
 * "their" PeerSessionKey; accept routes it to visit(SessionCreatedEvent).
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class SessionCreatedEvent extends SocketEvent {
    @SerializedName( value = "sessionInfo" )
    public SessionInfo sessionInfo;

    @Override
    public <TResult> TResult accept( EventVisitor<TResult> visitor ) {
        return visitor.visit( this );
    }

    public static class SessionInfo {
        @SerializedName( value = "my" )
        public SessionKey mySessionKey;


        @SerializedName( value = "their" )
        public PeerSessionKey theirSessionKey;
    }

    /**
     * Adds the peer's GUID to the inherited key and sign, so "their" reads
     * {"key":..,"sign":..,"GUID":..}.
     */
    public static class PeerSessionKey extends SessionKey {
        @SerializedName( value = "GUID" )
        public String guid;
    }
}
