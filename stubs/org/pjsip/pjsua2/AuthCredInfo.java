// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AuthCredInfo, one digest credential.
package org.pjsip.pjsua2;

public class AuthCredInfo {
  final String scheme, realm, username, data;
  final int dataType;

  public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = user_name;
    this.dataType = data_type;
    this.data = data;
  }
}
