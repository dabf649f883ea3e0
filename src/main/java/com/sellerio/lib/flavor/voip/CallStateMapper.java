/*
 * Maps a pjsip invite-session state to the app's CallState in one direction only.
 */
package com.sellerio.lib.flavor.voip;

import org.pjsip.pjsua2.pjsip_inv_state;

class CallStateMapper {

  public static CallState toCallState(pjsip_inv_state pjsipState) {
    if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
      return CallState.INITIALIZING;
    }
    else if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
      return CallState.CONNECTING;
    }
    else if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING || pjsipState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
      return CallState.RINGING;
    }
    else if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
      return CallState.ACTIVATING;
    }
    else if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
      return CallState.ACTIVE;
    }
    else if(pjsipState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
      return CallState.ENDED;
    }
    else {
      // In PjsipCall.onCallState this exception leaves the callback before the listener is
      // notified.
      throw new IllegalArgumentException("unknown pjsip call state: " + pjsipState);
    }
  }
}
