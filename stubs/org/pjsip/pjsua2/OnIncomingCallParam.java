// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// OnIncomingCallParam.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
  private final int callId;

  OnIncomingCallParam(int callId) { this.callId = callId; }

  public int getCallId() { return callId; }
}
