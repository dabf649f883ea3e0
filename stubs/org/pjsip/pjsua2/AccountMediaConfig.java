// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountMediaConfig.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
  pjmedia_srtp_use srtpUse;

  public void setSrtpUse(pjmedia_srtp_use value) { srtpUse = value; }
}
