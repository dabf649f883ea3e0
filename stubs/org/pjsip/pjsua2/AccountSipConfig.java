// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AccountSipConfig.
package org.pjsip.pjsua2;

public class AccountSipConfig {
  final StringVector proxies = new StringVector();
  final AuthCredInfoVector authCreds = new AuthCredInfoVector();

  public StringVector getProxies() { return proxies; }

  public AuthCredInfoVector getAuthCreds() { return authCreds; }
}
