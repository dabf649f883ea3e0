// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountConfig.
package org.pjsip.pjsua2;

/**
 * Holds the settings an Account reads. Unlike pjsip's full copy, copy shares the NAT settings
 * object with its source and carries over only srtpUse from the media settings.
 */
public class AccountConfig {
  String idUri = "";
  AccountMediaConfig mediaConfig = new AccountMediaConfig();
  AccountNatConfig natConfig = new AccountNatConfig();
  AccountRegConfig regConfig = new AccountRegConfig();
  AccountSipConfig sipConfig = new AccountSipConfig();

  public void setIdUri(String value) { idUri = value; }

  public AccountMediaConfig getMediaConfig() { return mediaConfig; }

  public AccountNatConfig getNatConfig() { return natConfig; }

  public AccountRegConfig getRegConfig() { return regConfig; }

  public AccountSipConfig getSipConfig() { return sipConfig; }

  public void delete() {}

  /** The account keeps its own copy, as pjsip does. */
  AccountConfig copy() {
    AccountConfig c = new AccountConfig();
    c.idUri = idUri;
    c.mediaConfig.srtpUse = mediaConfig.srtpUse;
    c.natConfig = natConfig;
    c.regConfig.registrarUri = regConfig.registrarUri;
    c.regConfig.retryIntervalSec = regConfig.retryIntervalSec;
    c.sipConfig.proxies.items.addAll(sipConfig.proxies.items);
    c.sipConfig.authCreds.items.addAll(sipConfig.authCreds.items);
    return c;
  }
}
