// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// Call, one SIP call of an Account; the work is done by SipNetwork.
package org.pjsip.pjsua2;

public class Call {
  final Account account;
  volatile SipNetwork.CallLeg leg;

  /** callId -1 makes a new outgoing call; an id from onIncomingCall binds to that incoming call. */
  public Call(Account acc, int callId) {
    this.account = acc;
    if (callId >= 0) {
      this.leg = SipNetwork.bind(callId, this);
    }
  }

  private SipNetwork.CallLeg requireLeg() throws Exception {
    SipNetwork.CallLeg l = leg;
    if (l == null) { throw new Exception("invalid call"); }
    return l;
  }

  public CallInfo getInfo() throws Exception {
    return SipNetwork.call(() -> new CallInfo(requireLeg()));
  }

  public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
    SipNetwork.call(() -> { SipNetwork.invite(this, dst_uri); return null; });
  }

  public void answer(CallOpParam prm) throws Exception {
    SipNetwork.call(() -> { SipNetwork.answer(requireLeg(), prm.statusCode, prm.reason); return null; });
  }

  public void hangup(CallOpParam prm) throws Exception {
    SipNetwork.call(() -> {
      SipNetwork.hangup(requireLeg(), prm.statusCode != null ? prm.statusCode : pjsip_status_code.PJSIP_SC_DECLINE,
          prm.reason, prm.txOption.headers.toText());
      return null;
    });
  }

  public Media getMedia(long med_idx) {
    SipNetwork.CallLeg l = leg;
    return l != null && med_idx == 0 ? l.audio : null;
  }

  /** Keys that this call's SRTP uses instead of negotiating its own, on the transport onStartMediaTransport gave. */
  public void forceSrtpKeys(SWIGTYPE_p_void mediaTp, String localKey, String remoteKey) {
    SipNetwork.CallLeg l = SipNetwork.transport(SWIGTYPE_p_void.getCPtr(mediaTp));
    if (l != null) {
      l.srtpLocalKey = localKey;
      l.srtpRemoteKey = remoteKey;
    }
  }

  public void delete() {
    SipNetwork.callQuietly(() -> { SipNetwork.release(leg); leg = null; return null; });
  }

  public void onCallState(OnCallStateParam prm) {}

  public void onCallMediaState(OnCallMediaStateParam prm) {}

  public void onStartMediaTransport(OnStartMediaTransportParam prm) {}
}
