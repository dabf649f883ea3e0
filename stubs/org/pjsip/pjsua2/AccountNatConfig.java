// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountNatConfig.
package org.pjsip.pjsua2;

public class AccountNatConfig {
  boolean iceEnabled, turnEnabled;
  pjsua_stun_use sipStunUse;
  int viaRewriteUse;

  public void setIceEnabled(boolean value) { iceEnabled = value; }

  public void setTurnEnabled(boolean value) { turnEnabled = value; }

  public void setSipStunUse(pjsua_stun_use value) { sipStunUse = value; }

  public void setViaRewriteUse(int value) { viaRewriteUse = value; }
}
