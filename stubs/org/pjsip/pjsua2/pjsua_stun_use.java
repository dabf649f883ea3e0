// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsua_stun_use.
package org.pjsip.pjsua2;

public enum pjsua_stun_use {
  PJSUA_STUN_USE_DISABLED
}
