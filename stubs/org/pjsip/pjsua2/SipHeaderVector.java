// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SipHeaderVector.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class SipHeaderVector {
  final List<SipHeader> items = new ArrayList<>();

  public void add(SipHeader x) { items.add(x); }

  /** The header lines as they go out in a message. */
  String toText() {
    StringBuilder sb = new StringBuilder();
    for (SipHeader h : items) { sb.append(h.hName).append(": ").append(h.hValue).append("\r\n"); }
    return sb.toString();
  }
}
