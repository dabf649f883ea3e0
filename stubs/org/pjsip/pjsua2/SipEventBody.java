// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SipEventBody.
package org.pjsip.pjsua2;

public class SipEventBody {
  private final TsxStateEvent tsxState;

  SipEventBody(TsxStateEvent tsxState) { this.tsxState = tsxState; }

  public TsxStateEvent getTsxState() { return tsxState; }
}
