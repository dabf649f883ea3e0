// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountInfo.
package org.pjsip.pjsua2;

public class AccountInfo {
  private final boolean regIsActive;

  AccountInfo(boolean regIsActive) { this.regIsActive = regIsActive; }

  public boolean getRegIsActive() { return regIsActive; }
}
