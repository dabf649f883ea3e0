/*
 * Maps session states to the lowercase text stored in Chat's otr_status column and back; the two
 * switches must stay exact inverses of each other.
 */
package com.sellerio.lib.data.model;

import com.sellerio.lib.session.SessionState;

public class OtrStatusConverter {

    /**
     * Unknown text throws IllegalArgumentException, and null text throws NullPointerException from
     * the switch on String.
     */
    public static SessionState parseStatus(String textStatus)
    {
        switch(textStatus) {
            case "active":
                return SessionState.ACTIVE;
            case "handshake":
                return SessionState.HANDSHAKE;
            case "inactive":
                return SessionState.INACTIVE;
            default:
                throw new IllegalArgumentException("invalid textStatus: " + textStatus);
        }
    }

    public static String formatStatus(SessionState sessionState) {
        switch(sessionState)
        {
            case ACTIVE:
                return "active";
            case HANDSHAKE:
                return "handshake";
            case INACTIVE:
                return "inactive";
            default:
                throw new IllegalArgumentException("unknown status: " + sessionState);
        }
    }
}
