/*
 * Operations a VoIP session exposes to the app: showing a call screen, finding or placing a call
 * by user id, and two state queries that the signalling code uses to busy, accept or queue
 * requests.
 */
package com.sellerio.lib.flavor.voip;

import android.app.Activity;

public interface VoipCallController {

    void showCallScreen(Activity host, String callId);

    String findCallId(String uid);

    String makeCall(String uid);

    boolean isCallInProgress();

    boolean isCallSupported();

}
