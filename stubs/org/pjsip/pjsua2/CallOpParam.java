// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// CallOpParam.
package org.pjsip.pjsua2;

public class CallOpParam {
  pjsip_status_code statusCode;
  String reason = "";
  final SipTxOption txOption = new SipTxOption();

  public CallOpParam() {}

  public CallOpParam(boolean useDefaultCallSetting) {}

  public void setStatusCode(pjsip_status_code value) { statusCode = value; }

  public void setReason(String value) { reason = value; }

  public SipTxOption getTxOption() { return txOption; }
}
