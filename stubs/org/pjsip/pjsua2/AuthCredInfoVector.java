// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AuthCredInfoVector.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
  final List<AuthCredInfo> items = new ArrayList<>();

  public void add(AuthCredInfo x) { items.add(x); }

  public void clear() { items.clear(); }
}
