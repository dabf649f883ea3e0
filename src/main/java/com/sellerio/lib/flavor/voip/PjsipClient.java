/*
 * Owns the pjsip endpoint, a TLS transport, one account and the live calls, and offers a call-key
 * based API that reports to one ClientListener. create builds these in a fixed order and leaves
 * the account with a placeholder identity until register supplies the real URI, servers and
 * credentials. A call enters the map when dialled or received, and leaves it when ENDED is
 * reported or dialling fails; its native object is deleted at that point. destroy stops the
 * library and releases each native wrapper.
 */
package com.sellerio.lib.flavor.voip;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_stun_use;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.EmailUtils;

public class PjsipClient {

  static {
    // Loads the native library when the class is initialised, before any pjsua2 object is created.
    System.loadLibrary("pjsua2");
  }

  private PjsipEndpoint endpoint;
  private EpConfig epConfig;
  private LogWriter logWriter;
  private TlsConfig tlsConfig;
  private TransportConfig transportConfig;
  private AudDevManager audDevManager;
  private AccountConfig accountConfig;
  private PjsipAccount account;
  private ClientListener listener;

  /**
   * Keyed by call key; ConcurrentHashMap rejects null keys, so callers must never pass a null key.
   */
  private final Map<String, PjsipCall> calls = new ConcurrentHashMap<>();

  private PjsipClient() {}

  public static PjsipClient create() throws Exception {
    final PjsipClient client = new PjsipClient();
    // The listener fields are instance initialisers, so they already exist when create hands them
    // over here and below.
    client.endpoint = new PjsipEndpoint(client.endpointListener);

    // pjsip needs libCreate before libInit, and the transport is created between libInit and
    // libStart.
    client.endpoint.libCreate();
    client.epConfig = new EpConfig();
    final LogConfig logConfig = client.epConfig.getLogConfig();
    logConfig.setLevel(4);
    logConfig.setConsoleLevel(4);
    client.logWriter = new SipLogWriter();
    logConfig.setWriter(client.logWriter);
    client.epConfig.getUaConfig().getNameserver().add("8.8.8.8");

    client.endpoint.libInit(client.epConfig);

    client.tlsConfig = new TlsConfig();
    // The server certificate is checked against the CA file copied from assets; client
    // certificates are not verified.
    client.tlsConfig.setVerifyServer(true);
    client.tlsConfig.setVerifyClient(false);
    client.tlsConfig.setCaListFile(copyCertificate());

    client.transportConfig = new TransportConfig();
    // Port 0 lets the system pick a free local port.
    client.transportConfig.setPort(0);
    client.transportConfig.setTlsConfig(client.tlsConfig);
    client.endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, client.transportConfig);
    client.endpoint.libStart();
    client.updateCodecPriorities();

    client.audDevManager = client.endpoint.audDevManager();

    client.accountConfig = new AccountConfig();
    // A placeholder identity; register replaces it through modify.
    client.accountConfig.setIdUri("sip:localhost");
    client.accountConfig.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
    client.accountConfig.getNatConfig().setIceEnabled(false);
    client.accountConfig.getNatConfig().setTurnEnabled(false);
    client.accountConfig.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
    client.accountConfig.getNatConfig().setViaRewriteUse(0);
    // A failed registration is retried every 15 seconds.
    client.accountConfig.getRegConfig().setRetryIntervalSec(15);

    client.account = new PjsipAccount(client.accountListener);
    client.account.create(client.accountConfig);

    return client;
  }

  // Copies the bundled CA certificate from assets to internal storage so pjsip can read it by path.
  private static String copyCertificate() {
    final Context context = CoreManager.getInstance().getContext();
    final File outDir = context.getFilesDir();
    final File destFile = new File(outDir, "certificate.crt");
    // A file that already exists is reused as is; only a missing file is copied.
    if (!destFile.exists()) {
      InputStream in = null;
      FileOutputStream out = null;
      try {
        in = context.getAssets().open("certificate.crt");
        out = new FileOutputStream(destFile);
        IOUtils.copy(in, out);
      } catch(IOException e) {
        e.printStackTrace();
        if(out != null) { IOUtils.closeQuietly(out); }
        // The partly written file is removed so that a later call copies it again; the path is
        // returned even in this case.
        destFile.delete();
      }
      finally {
        if(in != null) { IOUtils.closeQuietly(in); }
        if(out != null) { IOUtils.closeQuietly(out); }
      }
    }
    return destFile.getAbsolutePath();
  }

  public void destroy() throws Exception {
    try {
      // A libDestroy failure is printed and teardown continues, so the wrappers below are still
      // deleted.
      endpoint.libDestroy();
    } catch (Exception e) {
      e.printStackTrace();
    }

    endpoint.delete();
    audDevManager.delete();
    epConfig.delete();
    transportConfig.delete();
    tlsConfig.delete();
    logWriter.delete();
    accountConfig.delete();
    account.delete();
    // Calls never reported ENDED are still in the map and are deleted here.
    for(final PjsipCall call : calls.values()) {
      call.delete();
    }

    if(listener != null) {
      listener.onDestroyed();
    }
  }

  public void register(String sipId, String password) throws Exception {
    String uri = "sip:" + sipId;
    accountConfig.setIdUri(uri);

    // Setting the host here is what lets PjsipEndpoint report transport drops; before register,
    // none are reported.
    endpoint.setExpectedHost("sip.voiceapp.example");

    accountConfig.getRegConfig().setRegistrarUri("sip:voiceapp.example");
    StringVector proxies = accountConfig.getSipConfig().getProxies();
    // Clearing first keeps repeated register calls from piling up proxies and credentials.
    proxies.clear();
    proxies.add("sip:sip.voiceapp.example;transport=tls;hide");
    AuthCredInfoVector authCreds = accountConfig.getSipConfig().getAuthCreds();
    authCreds.clear();
    final String sipName = EmailUtils.getLocalPart(sipId);
    // Realm "*" lets this credential answer a challenge from any realm.
    authCreds.add(new AuthCredInfo("Digest", "*", sipName, 0, password));

    account.modify(accountConfig);
  }

  public void renewRegistration() throws Exception {
    // Refreshes only when the last 200 OK left the registration active; otherwise nothing is sent.
    if(account.isRegistered()) {
      account.setRegistration(true);
    }
  }

  public void makeCall(String uri, String callKey) throws Exception {
    // A repeated key is ignored with a warning, so one key never dials twice.
    if(calls.containsKey(callKey)) {
      Log.w("SF voip", "Pjsip.makeCall called with already existing callKey: " + callKey);
      return;
    }

    // -1 is passed because pjsip assigns the call id only when makeCall dials.
    final PjsipCall call = new PjsipCall(audDevManager, account, -1, callKey, callListener);
    // Stored before dialling, so an ENDED callback during makeCall removes this entry, and the
    // catch below sees that it did.
    calls.put(callKey, call);

    final String pjsipUri = "sip:" + uri + ";transport=tls";
    final CallOpParam prm = new CallOpParam(true);
    try {
      call.makeCall(pjsipUri, prm);
    }
    catch(Exception e) {
      // Dial errors are logged; unless pjsip already ended the call, the entry is dropped and the
      // listener hears ENDED.
      Log.e("SF voip", "makeCall exception", e);
      // The two-argument remove succeeds only while the key still maps to this same call, so the
      // call is never deleted or reported ENDED twice.
      if(calls.remove(callKey, call)) {
        call.delete();
        if(listener != null) {
          listener.onCallStateChanged(callKey, CallState.ENDED, CallEndReason.NETWORK_ERROR);
        }
      }
    }
  }

  public void answerCall(String callKey) throws Exception {
    final PjsipCall call = calls.get(callKey);
    // An unknown key is ignored; 200 OK accepts the call.
    if(call != null) {
      CallOpParam prm = new CallOpParam();
      prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
      call.answer(prm);
    }
  }

  public void hangup(String callKey, CallEndReason reason) throws Exception {
    final PjsipCall call = calls.get(callKey);
    if(call != null) {
      // Throws before anything is sent if the reason has no text mapping.
      final String reasonText = CallReasons.reasonToText(reason);
      final CallOpParam prm = new CallOpParam();
      // The reason text goes out both as the 603 Decline reason phrase and as the X-Custom-Reason
      // header. A receiving PjsipCall prefers the header when it picks the end reason.
      prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
      prm.setReason(reasonText);
      final SipHeader header = new SipHeader();
      header.setHName("X-Custom-Reason");
      header.setHValue(reasonText);
      prm.getTxOption().getHeaders().add(header);
      call.hangup(prm);
    }
  }

  public void setMuteState(String callKey, CallAudioState audioState) {
    final PjsipCall call = calls.get(callKey);
    if(call != null) {
      call.applyMuteState(audioState);
    }
  }

  public void setSrtpKeys(String callKey, String localKey, String remoteKey) {
    final PjsipCall call = calls.get(callKey);
    if(call != null) {
      call.setSrtpKeys(localKey, remoteKey);
    }
  }

  public static String generateCallKey() {
    return UUID.randomUUID().toString();
  }

  public void setListener(ClientListener listener) {
    this.listener = listener;
  }

  private final PjsipEndpoint.EndpointListener endpointListener = new PjsipEndpoint.EndpointListener() {
    @Override
    public void onTransportDisconnected() {
      if(listener != null) {
        listener.onTransportDisconnected();
      }
    }
  };

  private final PjsipAccount.AccountListener accountListener = new PjsipAccount.AccountListener() {
    @Override
    public void onRegistrationChanged(boolean registered) {
      if(listener != null) {
        listener.onRegistrationChanged(registered);
      }
    }

    @Override
    public void onIncomingCall(int callId) {
      // An incoming call gets a fresh random key, since pjsip supplies only a numeric id.
      final String callKey = generateCallKey();
      final PjsipCall call = new PjsipCall(audDevManager, account, callId, callKey, callListener);
      final CallInfo info = call.getCallInfo();
      // If pjsip cannot describe the call, the wrapper is deleted and the call is neither reported
      // nor answered.
      if(info == null) {
        call.delete();
        return;
      }

      // Stored before the listener hears of it, so the listener can answer or hang up by key at
      // once.
      calls.put(callKey, call);

      if(listener != null) {
        final String remoteUri = info.getRemoteUri();
        listener.onIncomingCall(callKey, new ParsedSipAddress(remoteUri));
      }

      CallOpParam prm = new CallOpParam();
      // 180 Ringing is sent after the listener is told; a failure is only logged, and the call
      // stays in the map.
      prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
      try{
        call.answer(prm);
      }
      catch(Exception e){
        Log.e("SF voip", "answer call exception", e);
      }
    }
  };

  private final PjsipCall.CallStateListener callListener = new PjsipCall.CallStateListener() {
    @Override
    public void onCallStateChanged(PjsipCall call, CallState state, CallEndReason endReason) {
      final String callKey = call.getCallKey();

      // The listener hears ENDED while the call is still in the map; only afterwards is the call
      // removed and its native object deleted.
      if(listener != null) {
        listener.onCallStateChanged(callKey, state, endReason);
      }

      if(state == CallState.ENDED) {
        calls.remove(callKey);
        call.delete();
      }
    }
  };

  private static final String[] preferredCodecs = { "ilbc", "gsm", "g722" };

  // Codecs earlier in the preferred list get a higher priority; all others get 1.
  private int codecPriority(final String codecId) {
    final int len = preferredCodecs.length;
    final String codecLower = codecId.toLowerCase();
    for(int i = 0; i < len; i++) {
      final String pref = preferredCodecs[i];
      if(codecLower.contains(pref)) {
        // With three preferred codecs, ilbc gets 4, gsm 3 and g722 2, and the first match in list
        // order wins. "G722/16000/1" matches g722 after lowercasing.
        return 1 + (len - i);
      }
    }
    return 1;
  }

  private void updateCodecPriorities() {
    Log.i("SF voip", "Pjsip.updateCodecsPriority");
    try {

      final CodecInfoVector vector = endpoint.codecEnum();
      // Every enumerated codec is reset, so unlisted codecs drop to priority 1 whatever they had
      // before.
      for(long i = 0; i < vector.size(); i++) {
        final CodecInfo info = vector.get((int) i);
        final String id = info.getCodecId();
        final int priority = codecPriority(id);
        Log.i("SF voip", "update codec, id: " + id + ", prev priority: " + info.getPriority() + ", new priority: " + priority);
        endpoint.codecSetPriority(id, (short) priority);
      }
      vector.delete();

    } catch (Exception e) {
      // Failures are only logged, so create carries on with the existing priorities.
      Log.e("SF voip", "Pjsip.updateCodecsPriority exception", e);
    }
  }

  private static class SipLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
      // Writes each pjsip log entry to the Android debug log under the shared tag.
      Log.d("SF voip", entry.getMsg());
    }
  }

  public interface ClientListener {
    void onDestroyed();
    void onTransportDisconnected();
    void onRegistrationChanged(boolean registered);
    void onIncomingCall(String callKey, ParsedSipAddress fromAddress);
    void onCallStateChanged(String callKey, CallState state, CallEndReason endReason);
  }
}
