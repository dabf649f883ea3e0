// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SWIGTYPE_p_void, an opaque pointer (here a handle that SipNetwork resolves).
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
  private final long swigCPtr;

  protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
