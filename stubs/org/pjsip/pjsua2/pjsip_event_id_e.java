// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsip_event_id_e.
package org.pjsip.pjsua2;

public enum pjsip_event_id_e {
  PJSIP_EVENT_TSX_STATE, PJSIP_EVENT_TX_MSG, PJSIP_EVENT_RX_MSG
}
