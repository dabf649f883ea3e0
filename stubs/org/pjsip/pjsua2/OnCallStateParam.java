// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// OnCallStateParam.
package org.pjsip.pjsua2;

public class OnCallStateParam {
  private final SipEvent e;

  OnCallStateParam(SipEvent e) { this.e = e; }

  public SipEvent getE() { return e; }
}
