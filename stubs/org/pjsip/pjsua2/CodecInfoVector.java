// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// CodecInfoVector.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CodecInfoVector {
  final List<CodecInfo> items = new ArrayList<>();

  public long size() { return items.size(); }

  public CodecInfo get(int i) { return items.get(i); }

  public void delete() {}
}
