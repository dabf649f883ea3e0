// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// pjsua2JNI, the native half of the SWIG wrappers, for the members OnStartMediaTransportParam calls: the structs
// are kept in a Java table under handles that play the part of native pointers.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class pjsua2JNI {
  private static final AtomicLong nextPointer = new AtomicLong(1);
  /** OnStartMediaTransportParam structs: { mediaIdx, mediaTp }. */
  private static final Map<Long, long[]> startMediaTransportParams = new ConcurrentHashMap<>();

  public static long new_OnStartMediaTransportParam() {
    long p = nextPointer.getAndIncrement();
    startMediaTransportParams.put(p, new long[2]);
    return p;
  }

  public static void delete_OnStartMediaTransportParam(long jarg1) {
    startMediaTransportParams.remove(jarg1);
  }

  public static void OnStartMediaTransportParam_mediaIdx_set(long jarg1, OnStartMediaTransportParam jarg1_, long jarg2) {
    startMediaTransportParams.get(jarg1)[0] = jarg2;
  }

  public static long OnStartMediaTransportParam_mediaIdx_get(long jarg1, OnStartMediaTransportParam jarg1_) {
    return startMediaTransportParams.get(jarg1)[0];
  }

  public static void OnStartMediaTransportParam_mediaTp_set(long jarg1, OnStartMediaTransportParam jarg1_, long jarg2) {
    startMediaTransportParams.get(jarg1)[1] = jarg2;
  }

  public static long OnStartMediaTransportParam_mediaTp_get(long jarg1, OnStartMediaTransportParam jarg1_) {
    return startMediaTransportParams.get(jarg1)[1];
  }
}
