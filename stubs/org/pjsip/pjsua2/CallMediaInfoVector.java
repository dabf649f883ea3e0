// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// CallMediaInfoVector.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
  final List<CallMediaInfo> items = new ArrayList<>();

  public long size() { return items.size(); }

  public CallMediaInfo get(int i) { return items.get(i); }
}
