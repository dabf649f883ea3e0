// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsip_transport_state.
package org.pjsip.pjsua2;

public enum pjsip_transport_state {
  PJSIP_TP_STATE_DISCONNECTED
}
