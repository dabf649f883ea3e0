// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsua_call_media_status.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
  PJSUA_CALL_MEDIA_ACTIVE, PJSUA_CALL_MEDIA_REMOTE_HOLD
}
