// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// OnTransportStateParam, with the transport's local and remote address of the patched build the app uses.
// The in-process network has no transport that drops, so nothing raises it here.
package org.pjsip.pjsua2;

public class OnTransportStateParam {
  private final pjsip_transport_state state;
  private final int lastError;
  private final String localAddress, remoteAddress;

  OnTransportStateParam(pjsip_transport_state state, int lastError, String localAddress, String remoteAddress) {
    this.state = state;
    this.lastError = lastError;
    this.localAddress = localAddress;
    this.remoteAddress = remoteAddress;
  }

  public pjsip_transport_state getState() { return state; }

  public int getLastError() { return lastError; }

  public String getLocalAddress() { return localAddress; }

  public String getRemoteAddress() { return remoteAddress; }
}
