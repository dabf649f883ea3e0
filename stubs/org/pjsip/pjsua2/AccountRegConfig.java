// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountRegConfig.
package org.pjsip.pjsua2;

public class AccountRegConfig {
  String registrarUri = "";
  long retryIntervalSec;

  public void setRetryIntervalSec(long value) { retryIntervalSec = value; }

  public void setRegistrarUri(String value) { registrarUri = value; }
}
