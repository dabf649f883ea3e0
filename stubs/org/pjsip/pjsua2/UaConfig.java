// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// UaConfig.
package org.pjsip.pjsua2;

public class UaConfig {
  final StringVector nameserver = new StringVector();

  public StringVector getNameserver() { return nameserver; }
}
