// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// CallInfo, a snapshot of a call.
package org.pjsip.pjsua2;

public class CallInfo {
  private final pjsip_inv_state state;
  private final String lastReason;
  private final String remoteUri;
  private final CallMediaInfoVector media = new CallMediaInfoVector();

  CallInfo(SipNetwork.CallLeg leg) {
    state = leg.state;
    lastReason = leg.lastReason;
    remoteUri = leg.remoteUri;
    if (leg.audio != null) {
      media.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
    }
  }

  public pjsip_inv_state getState() { return state; }

  public String getLastReason() { return lastReason; }

  public String getRemoteUri() { return remoteUri; }

  public CallMediaInfoVector getMedia() { return media; }
}
