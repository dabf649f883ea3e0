/*
 * Wraps one pjsip call under a caller-chosen key and turns pjsip state callbacks into CallState
 * and end-reason events for a CallStateListener. It also routes the call's audio between the
 * device and its media streams. Two mute flags decide which directions flow, and every media-state
 * change, hangup and mute update reapplies them. SRTP keys stored before the media transport
 * starts are passed to forceSrtpKeys once pjsip starts it.
 */
package com.sellerio.lib.flavor.voip;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnStartMediaTransportParam;
import org.pjsip.pjsua2.SipEvent;
import org.pjsip.pjsua2.SipRxData;
import org.pjsip.pjsua2.TsxStateEvent;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_event_id_e;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class PjsipCall extends Call {

  private final AudDevManager audDevManager;
  private final String callKey;
  private final CallStateListener listener;
  private boolean muteCapture = false;
  private boolean mutePlayback = false;
  private String srtpLocalKey;
  private String srtpRemoteKey;

  /**
   * MULTILINE lets ^ and $ match at each line of the message. Because . stops at line ends, group
   * 1 is the rest of that header line: "X-Custom-Reason: User Busy" gives "User Busy".
   */
  private static final Pattern SIP_REASON_PATTERN = Pattern.compile("^\\s*X-Custom-Reason: (.+)$", Pattern.MULTILINE);

  public PjsipCall(AudDevManager audDevManager, Account acc, int callId, String callKey, CallStateListener callListener) {
    super(acc, callId);
    this.audDevManager = audDevManager;
    this.callKey = callKey;
    this.listener = callListener;
  }

  public String getCallKey() {
    return callKey;
  }

  public CallInfo getCallInfo() {
    try {
      return this.getInfo();
    } catch (Exception e) {
      Log.e("SF voip", "get call info exception", e);
      return null;
    }
  }

  /**
   * Only transaction-state events caused by a received message are searched; any other event, or a
   * message without the header, yields null.
   */
  private String parseCustomReason(final SipEvent event) {
    String result = null;
    if(event.getType() == pjsip_event_id_e.PJSIP_EVENT_TSX_STATE) {

      final TsxStateEvent tsxStateEvent = event.getBody().getTsxState();
      if(tsxStateEvent.getType() == pjsip_event_id_e.PJSIP_EVENT_RX_MSG) {

        final SipRxData data = tsxStateEvent.getSrc().getRdata();
        final String fullMsg = data.getWholeMsg();
        final Matcher matcher = SIP_REASON_PATTERN.matcher(fullMsg);
        if(matcher.find()) {
          result = matcher.group(1);
        }
      }
    }
    return result;
  }

  @Override
  public void onCallState(final OnCallStateParam prm) {
    final CallInfo info = getCallInfo();
    if(info != null) {
      final pjsip_inv_state pjsipState = info.getState();
      final String pjsipReason = info.getLastReason();
      // This is the header that PjsipClient.hangup adds to its requests. When present it wins over
      // pjsip's last reason in choosing the end reason below.
      final String customReason = parseCustomReason(prm.getE());
      CallState state = CallStateMapper.toCallState(pjsipState);
      // Stays null for every state except ENDED.
      CallEndReason endReason = null;
      if(state == CallState.ENDED) {
        if(customReason != null) {
          endReason = CallReasons.reasonFromText(customReason);
        }
        else {
          endReason = CallReasons.reasonFromText(pjsipReason);
        }
      }
      Log.i("SF voip", "PjsipCall.onCallState, callKey: " + callKey
          + ", pjsipState: " + pjsipState
          + ", pjsipReason: " + pjsipReason
          + ", headerReason: " + customReason
          + ", state: " + state
          + ", endReason: " + endReason);
      // When the state is ENDED the client's listener deletes this call, so nothing may use it
      // after this line.
      listener.onCallStateChanged(this, state, endReason);
    }
  }

  @Override
  public void onCallMediaState(final OnCallMediaStateParam prm) {
    updateAudioTransmission();
  }

  @Override
  public void onStartMediaTransport(OnStartMediaTransportParam prm) {
    // The keys are applied only when both are set; otherwise the transport parameter is left
    // untouched.
    if(srtpLocalKey != null && srtpRemoteKey != null) {
      forceSrtpKeys(prm.getMediaTp(), srtpLocalKey, srtpRemoteKey);
    }
  }

  @Override
  public void hangup(CallOpParam prm) throws Exception {
    // Muting both directions before hanging up stops device audio at once. The flags stay set, so
    // a later media-state callback does not restart it.
    muteCapture = true;
    mutePlayback = true;
    updateAudioTransmission();
    super.hangup(prm);
  }

  public void applyMuteState(CallAudioState state) {
    muteCapture = state.micMuted;
    mutePlayback = state.speakerOn;
    updateAudioTransmission();
  }

  /**
   * The keys take effect only if set before pjsip starts the media transport, since
   * onStartMediaTransport is where they are read.
   */
  public void setSrtpKeys(String local, String remote) {
    srtpLocalKey = local;
    srtpRemoteKey = remote;
  }

  private void updateAudioTransmission() {
    final CallInfo info = getCallInfo();
    if(info == null) { return; }

    final CallMediaInfoVector cmiv = info.getMedia();
    for (long i = 0; i < cmiv.size(); i++) {
      final CallMediaInfo cmi = cmiv.get((int) i);
      final pjmedia_type type = cmi.getType();
      final pjsua_call_media_status status = cmi.getStatus();
      // Only audio streams that are active or held by the remote side are connected; inactive
      // streams and other media types are skipped.
      if(type == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
          (status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || status == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
      {
        final Media m = getMedia(i);
        final AudioMedia am = AudioMedia.typecastFromMedia(m);
        // A failure on one stream is logged and the loop moves on to the next stream.
        try {
          if(!muteCapture) {
            audDevManager.getCaptureDevMedia().startTransmit(am);
          }
          else {
            audDevManager.getCaptureDevMedia().stopTransmit(am);
          }
          if(!mutePlayback) {
            am.startTransmit(audDevManager.getPlaybackDevMedia());
          }
          else {
            am.stopTransmit(audDevManager.getPlaybackDevMedia());
          }
        } catch(Exception e) {
          Log.e("SF voip", "transmit audio exception", e);
        }
      }
    }
  }

  interface CallStateListener {
    void onCallStateChanged(PjsipCall call, CallState state, CallEndReason reason);
  }
}
