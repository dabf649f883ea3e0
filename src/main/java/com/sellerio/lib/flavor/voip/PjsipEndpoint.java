/*
 * Extends the pjsip endpoint to log every transport state change. Through one EndpointListener it
 * reports a transport to the expected host that disconnects with an error.
 */
package com.sellerio.lib.flavor.voip;

import android.util.Log;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.pjsip_transport_state;

public class PjsipEndpoint extends Endpoint {

  private String expectedHost;
  private final EndpointListener listener;

  public PjsipEndpoint(final EndpointListener listener) {
    this.listener = listener;
  }

  public void setExpectedHost(String host) {
    this.expectedHost = host;
  }

  @Override
  public void onTransportState(OnTransportStateParam prm) {

    Log.i("SF voip",
        "PjsipEndpoint.onTransportState, state: " + prm.getState() +
            ", error: " + prm.getLastError() +
            ", localAddress: " + prm.getLocalAddress() +
            ", remoteAddress: " + prm.getRemoteAddress()
    );

    // A disconnect with a zero error code counts as no error and is not reported.
    final boolean hasError = (prm.getState() == pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED) &&
        (prm.getLastError() > 0);

    // A substring match on the remote address; while no host is set, which is the case before
    // register, nothing is reported.
    boolean isExpected = (expectedHost != null) && prm.getRemoteAddress().contains(expectedHost);

    if(isExpected && hasError) {
      listener.onTransportDisconnected();
    }
  }

  public interface EndpointListener {
    void onTransportDisconnected();
  }
}
