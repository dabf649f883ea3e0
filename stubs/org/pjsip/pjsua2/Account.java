// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// Account, one SIP identity; registration is answered by the in-process registrar of SipNetwork.
package org.pjsip.pjsua2;

public class Account {
  volatile AccountConfig config;
  volatile boolean regActive;

  public void create(AccountConfig cfg) throws Exception {
    if (config != null) { throw new Exception("account already created"); }
    apply(cfg);
  }

  public void modify(AccountConfig cfg) throws Exception {
    if (config == null) { throw new Exception("account not created"); }
    apply(cfg);
  }

  /** As pjsip does: an account with a registrar registers at once. */
  private void apply(AccountConfig cfg) throws Exception {
    SipNetwork.call(() -> {
      SipNetwork.unregister(this);
      config = cfg.copy();
      if (!config.regConfig.registrarUri.isEmpty()) {
        SipNetwork.register(this, true);
      }
      return null;
    });
  }

  public void setRegistration(boolean renew) throws Exception {
    if (config == null || config.regConfig.registrarUri.isEmpty()) { throw new Exception("account has no registrar"); }
    SipNetwork.call(() -> { SipNetwork.register(this, renew); return null; });
  }

  public AccountInfo getInfo() throws Exception {
    if (config == null) { throw new Exception("account not created"); }
    return new AccountInfo(regActive);
  }

  public void delete() {
    SipNetwork.callQuietly(() -> { SipNetwork.dropAccount(this); return null; });
  }

  public void onRegState(OnRegStateParam prm) {}

  public void onIncomingCall(OnIncomingCallParam prm) {}
}
