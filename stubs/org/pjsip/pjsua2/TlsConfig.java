// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// TlsConfig.
package org.pjsip.pjsua2;

public class TlsConfig {
  boolean verifyServer, verifyClient;
  String caListFile;

  public void setVerifyServer(boolean value) { verifyServer = value; }

  public void setVerifyClient(boolean value) { verifyClient = value; }

  public void setCaListFile(String value) { caListFile = value; }

  public void delete() {}
}
