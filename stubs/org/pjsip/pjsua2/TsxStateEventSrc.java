// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// TsxStateEventSrc.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
  private final SipRxData rdata;

  TsxStateEventSrc(SipRxData rdata) { this.rdata = rdata; }

  public SipRxData getRdata() { return rdata; }
}
