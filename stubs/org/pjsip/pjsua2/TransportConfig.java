// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// TransportConfig.
package org.pjsip.pjsua2;

public class TransportConfig {
  long port;
  TlsConfig tlsConfig;

  public void setPort(long value) { port = value; }

  public void setTlsConfig(TlsConfig value) { tlsConfig = value; }

  public void delete() {}
}
