// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// enum pjsip_status_code, the SIP status codes in use, with their numbers and reason texts.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
  PJSIP_SC_RINGING(180, "Ringing"),
  PJSIP_SC_OK(200, "OK"),
  PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
  PJSIP_SC_NOT_FOUND(404, "Not Found"),
  PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
  PJSIP_SC_DECLINE(603, "Decline");

  private final int code;
  private final String reasonText;

  pjsip_status_code(int code, String reasonText) {
    this.code = code;
    this.reasonText = reasonText;
  }

  public int swigValue() { return code; }

  String reasonText() { return reasonText; }
}
