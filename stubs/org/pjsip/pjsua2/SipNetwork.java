// Stand-in for the SIP network behind pjsua2 (no native library is loaded): one in-process registrar keyed by
// SIP URI and the call legs between the accounts registered on it. Every operation runs on one worker thread,
// as pjsip's own worker does; a local state change calls back at once, a message to the far end is queued.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each call is a pair of CallLeg objects linked through peer. invite makes the caller's leg at
 * once and queues the lookup that makes the callee's leg, while answer and hangup move one leg and
 * queue the matching change on its peer. Each queued delivery first checks the receiving leg's
 * state, so a message that arrives after that leg has moved on is dropped. setState is where
 * onCallState is fired, and startMedia hands a transport handle to onStartMediaTransport before
 * onCallMediaState. Legs stay in the table until release removes them.
 */
final class SipNetwork {

  private static final Map<String, Account> registrar = new ConcurrentHashMap<>();
  private static final Map<Integer, CallLeg> legs = new ConcurrentHashMap<>();
  private static final Map<Long, CallLeg> transports = new ConcurrentHashMap<>();
  private static final AtomicInteger nextCallId = new AtomicInteger();
  private static final AtomicLong nextTransport = new AtomicLong(1);
  private static volatile Thread workerThread;
  private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "pjsua2-worker");
    t.setDaemon(true);
    workerThread = t;
    return t;
  });

  private SipNetwork() {}

  /** Runs op on the worker and waits for it; on the worker itself it runs at once. */
  static <T> T call(Callable<T> op) throws Exception {
    if (Thread.currentThread() == workerThread) {
      return op.call();
    }
    try {
      return worker.submit(op).get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  static void callQuietly(Callable<Void> op) {
    try {
      call(op);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** A message on its way to the far end: delivered later on the worker. */
  private static void send(Runnable delivery) {
    worker.execute(() -> {
      try {
        delivery.run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    });
  }

  /** "sip:bob@host;transport=tls" and "<sip:bob@host>" both give "bob@host". */
  static String addressOf(String uri) {
    String s = uri.trim();
    if (s.startsWith("<") && s.endsWith(">")) { s = s.substring(1, s.length() - 1); }
    if (s.startsWith("sip:")) { s = s.substring(4); }
    int params = s.indexOf(';');
    return params < 0 ? s : s.substring(0, params);
  }

  // Registrar

  static void register(Account account, boolean active) {
    String address = addressOf(account.config.idUri);
    boolean authorized = false;
    // The account counts as authorized when any credential's username matches the part of the URI
    // before "@" and its secret is non-empty; no REGISTER goes out and no digest challenge is
    // answered, unlike a real registrar, which decides this on the server.
    for (AuthCredInfo cred : account.config.sipConfig.authCreds.items) {
      authorized |= address.startsWith(cred.username + "@") && cred.data != null && !cred.data.isEmpty();
    }
    pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
    if (!active) {
      registrar.remove(address, account);
      account.regActive = false;
    } else if (authorized) {
      registrar.put(address, account);
      account.regActive = true;
    } else {
      code = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
    }
    account.onRegState(new OnRegStateParam(code));
  }

  static void unregister(Account account) {
    if (account.config != null) {
      registrar.remove(addressOf(account.config.idUri), account);
    }
    account.regActive = false;
  }

  // Calls

  static CallLeg bind(int callId, Call call) {
    CallLeg leg = legs.get(callId);
    if (leg != null && leg.call == null) {
      leg.call = call;
      return leg;
    }
    return null;
  }

  static void invite(Call caller, String dstUri) throws Exception {
    if (caller.leg != null) { throw new Exception("call already made"); }
    if (caller.account.config == null) { throw new Exception("account not created"); }
    final CallLeg out = newLeg(caller.account, "<sip:" + addressOf(dstUri) + ">", false);
    out.call = caller;
    caller.leg = out;
    setState(out, pjsip_inv_state.PJSIP_INV_STATE_CALLING, null, SipEvent.local());
    final String from = "<sip:" + addressOf(caller.account.config.idUri) + ">";
    final String to = addressOf(dstUri);
    send(() -> {
      Account callee = registrar.get(to);
      if (callee == null) {
        response(out, pjsip_status_code.PJSIP_SC_NOT_FOUND.reasonText(), "SIP/2.0 404 Not Found\r\n");
        return;
      }
      if (out.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { return; }
      CallLeg in = newLeg(callee, from, true);
      in.peer = out;
      out.peer = in;
      in.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
      callee.onIncomingCall(new OnIncomingCallParam(in.id));
    });
  }

  static void answer(final CallLeg leg, pjsip_status_code code, String reason) throws Exception {
    if (!leg.incoming || (leg.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
        && leg.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
      throw new Exception("call " + leg.id + " cannot be answered in state " + leg.state);
    }
    final CallLeg peer = leg.peer;
    if (code == pjsip_status_code.PJSIP_SC_RINGING) {
      setState(leg, pjsip_inv_state.PJSIP_INV_STATE_EARLY, null, SipEvent.local());
      send(() -> {
        if (peer.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
          setState(peer, pjsip_inv_state.PJSIP_INV_STATE_EARLY, null, SipEvent.received("SIP/2.0 180 Ringing\r\n"));
        }
      });
    } else if (code == pjsip_status_code.PJSIP_SC_OK) {
      setState(leg, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, null, SipEvent.local());
      send(() -> {
        if (peer.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { return; }
        startMedia(peer);
        setState(peer, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, null, SipEvent.received("SIP/2.0 200 OK\r\n"));
        // the ACK reaches the callee
        send(() -> {
          if (leg.state != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) { return; }
          startMedia(leg);
          setState(leg, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, null, SipEvent.received("ACK " + peer.remoteUri + " SIP/2.0\r\n"));
        });
      });
    } else {
      // Any other code ends the leg with that code as the final response, even a provisional one
      // such as 183. In pjsip, a 1xx answer sends a provisional response and keeps the call in the
      // early state.
      hangup(leg, code, reason, "");
    }
  }

  /** Ends the leg locally and tells the far end: CANCEL, a final response or BYE, each with the given headers. */
  static void hangup(final CallLeg leg, pjsip_status_code code, String reason, String headers) {
    if (leg.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { return; }
    final boolean confirmed = leg.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
        || leg.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
    final String text = reason != null && !reason.isEmpty() ? reason : code.reasonText();
    final CallLeg peer = leg.peer;
    final String message;
    final String peerReason;
    if (confirmed) {
      message = "BYE " + leg.remoteUri + " SIP/2.0\r\n" + headers;
      peerReason = "Normal call clearing";
    } else if (leg.incoming) {
      message = "SIP/2.0 " + code.swigValue() + " " + text + "\r\n" + headers;
      peerReason = text;
    } else {
      message = "CANCEL " + leg.remoteUri + " SIP/2.0\r\n" + headers;
      peerReason = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.reasonText();
    }
    stopMedia(leg);
    setState(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, text, SipEvent.local());
    if (peer != null) {
      send(() -> response(peer, peerReason, message));
    }
  }

  private static void response(CallLeg leg, String reason, String message) {
    if (leg.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { return; }
    stopMedia(leg);
    setState(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason, SipEvent.received(message));
  }

  static void release(CallLeg leg) {
    if (leg == null) { return; }
    hangup(leg, pjsip_status_code.PJSIP_SC_DECLINE, null, "");
    leg.call = null;
    legs.remove(leg.id);
  }

  static void dropAccount(Account account) {
    unregister(account);
    for (CallLeg leg : legs.values()) {
      if (leg.account == account) { hangup(leg, pjsip_status_code.PJSIP_SC_DECLINE, null, ""); }
    }
  }

  // Media: one audio stream per call, on a transport that onStartMediaTransport hands out by pointer

  static CallLeg transport(long pointer) {
    return transports.get(pointer);
  }

  private static void startMedia(CallLeg leg) {
    leg.transport = nextTransport.getAndIncrement();
    transports.put(leg.transport, leg);
    if (leg.call != null) {
      OnStartMediaTransportParam prm = new OnStartMediaTransportParam();
      prm.setMediaIdx(0);
      prm.setMediaTp(new SWIGTYPE_p_void(leg.transport, false));
      leg.call.onStartMediaTransport(prm);
      prm.delete();
    }
    leg.audio = new AudioMedia();
    if (leg.call != null) { leg.call.onCallMediaState(new OnCallMediaStateParam()); }
  }

  private static void stopMedia(CallLeg leg) {
    if (leg.audio != null) {
      leg.audio.disconnectAll();
      transports.remove(leg.transport);
    }
  }

  private static CallLeg newLeg(Account account, String remoteUri, boolean incoming) {
    CallLeg leg = new CallLeg(nextCallId.getAndIncrement(), account, remoteUri, incoming);
    legs.put(leg.id, leg);
    return leg;
  }

  private static void setState(CallLeg leg, pjsip_inv_state state, String reason, SipEvent event) {
    leg.state = state;
    if (reason != null) { leg.lastReason = reason; }
    if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { leg.audio = null; }
    Call call = leg.call;
    if (call != null) {
      try {
        call.onCallState(new OnCallStateParam(event));
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  /** One side of a call as this end's stack sees it. */
  static final class CallLeg {
    final int id;
    final Account account;
    final String remoteUri;
    final boolean incoming;
    volatile Call call;
    CallLeg peer;
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    volatile String lastReason = "";
    volatile AudioMedia audio;
    long transport;
    String srtpLocalKey, srtpRemoteKey;

    CallLeg(int id, Account account, String remoteUri, boolean incoming) {
      this.id = id;
      this.account = account;
      this.remoteUri = remoteUri;
      this.incoming = incoming;
    }
  }
}
