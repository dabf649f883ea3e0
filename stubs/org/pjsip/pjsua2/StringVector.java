// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// StringVector.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
  final List<String> items = new ArrayList<>();

  public void add(String x) { items.add(x); }

  public void clear() { items.clear(); }
}
