// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjmedia_srtp_use.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
  PJMEDIA_SRTP_MANDATORY
}
