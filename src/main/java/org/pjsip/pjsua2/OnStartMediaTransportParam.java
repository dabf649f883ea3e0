/*
 * Wraps a native parameter object held by raw pointer, forwarding each field get and set to
 * pjsua2JNI; native memory is freed only when this wrapper owns it.
 */
package org.pjsip.pjsua2;

public class OnStartMediaTransportParam {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected OnStartMediaTransportParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnStartMediaTransportParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Repeat calls do nothing because the pointer is zeroed, and the ownership flag is cleared
   * before the native free.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnStartMediaTransportParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMediaIdx(long value) {
    pjsua2JNI.OnStartMediaTransportParam_mediaIdx_set(swigCPtr, this, value);
  }

  public long getMediaIdx() {
    return pjsua2JNI.OnStartMediaTransportParam_mediaIdx_get(swigCPtr, this);
  }

  public void setMediaTp(SWIGTYPE_p_void value) {
    pjsua2JNI.OnStartMediaTransportParam_mediaTp_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getMediaTp() {
    long cPtr = pjsua2JNI.OnStartMediaTransportParam_mediaTp_get(swigCPtr, this);
    // A zero pointer becomes null; otherwise the wrapper does not own the memory, so deleting it
    // frees nothing.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public OnStartMediaTransportParam() {
    // Wrappers built here own their native memory.
    this(pjsua2JNI.new_OnStartMediaTransportParam(), true);
  }

}
