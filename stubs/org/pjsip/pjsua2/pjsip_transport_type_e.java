// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsip_transport_type_e.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
  PJSIP_TRANSPORT_TLS
}
