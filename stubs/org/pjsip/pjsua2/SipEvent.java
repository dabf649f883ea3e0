// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// SipEvent: the transaction event behind a call state change.
package org.pjsip.pjsua2;

public class SipEvent {
  private final pjsip_event_id_e type;
  private final SipEventBody body;

  private SipEvent(pjsip_event_id_e type, SipEventBody body) {
    this.type = type;
    this.body = body;
  }

  /** A change this end made itself: the transaction sent a message. */
  static SipEvent local() {
    return new SipEvent(pjsip_event_id_e.PJSIP_EVENT_TSX_STATE,
        new SipEventBody(new TsxStateEvent(pjsip_event_id_e.PJSIP_EVENT_TX_MSG, new TsxStateEventSrc(null))));
  }

  /** A change caused by a message from the far end. */
  static SipEvent received(String wholeMsg) {
    return new SipEvent(pjsip_event_id_e.PJSIP_EVENT_TSX_STATE,
        new SipEventBody(new TsxStateEvent(pjsip_event_id_e.PJSIP_EVENT_RX_MSG, new TsxStateEventSrc(new SipRxData(wholeMsg)))));
  }

  public pjsip_event_id_e getType() { return type; }

  public SipEventBody getBody() { return body; }
}
