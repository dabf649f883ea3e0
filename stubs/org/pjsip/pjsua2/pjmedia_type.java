// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjmedia_type.
package org.pjsip.pjsua2;

public enum pjmedia_type {
  PJMEDIA_TYPE_AUDIO
}
