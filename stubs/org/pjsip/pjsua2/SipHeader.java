// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SipHeader.
package org.pjsip.pjsua2;

public class SipHeader {
  String hName, hValue;

  public void setHName(String value) { hName = value; }

  public void setHValue(String value) { hValue = value; }
}
