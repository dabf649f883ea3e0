// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// TsxStateEvent.
package org.pjsip.pjsua2;

public class TsxStateEvent {
  private final pjsip_event_id_e type;
  private final TsxStateEventSrc src;

  TsxStateEvent(pjsip_event_id_e type, TsxStateEventSrc src) {
    this.type = type;
    this.src = src;
  }

  public pjsip_event_id_e getType() { return type; }

  public TsxStateEventSrc getSrc() { return src; }
}
