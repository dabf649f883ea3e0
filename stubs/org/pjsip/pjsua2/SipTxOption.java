// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SipTxOption.
package org.pjsip.pjsua2;

public class SipTxOption {
  final SipHeaderVector headers = new SipHeaderVector();

  public SipHeaderVector getHeaders() { return headers; }
}
