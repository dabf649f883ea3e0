package com.sellerio.lib.flavor.voip;

import static org.junit.Assert.assertEquals;

import com.sellerio.lib.core.CoreManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two SIP clients of one JVM call each other through the pjsua2 stand-in's registrar. */
@RunWith(RobolectricTestRunner.class)
public class PjsipClientTest {

  private static class Events implements PjsipClient.ClientListener {
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    volatile String callKey;

    @Override public void onDestroyed() { queue.add("destroyed"); }
    @Override public void onTransportDisconnected() { queue.add("transport down"); }
    @Override public void onRegistrationChanged(boolean registered) { queue.add("registered " + registered); }

    @Override public void onIncomingCall(String callKey, ParsedSipAddress from) {
      this.callKey = callKey;
      queue.add("incoming from " + from.getUri());
    }

    @Override public void onCallStateChanged(String callKey, CallState state, CallEndReason reason) {
      queue.add(state + (reason == null ? "" : " " + reason));
    }

    String next() throws InterruptedException {
      return queue.poll(5, TimeUnit.SECONDS);
    }
  }

  private static PjsipClient client(String sipId, Events events) throws Exception {
    PjsipClient client = PjsipClient.create();
    client.setListener(events);
    client.register(sipId, "secret");
    assertEquals("registered true", events.next());
    return client;
  }

  @Test
  public void busyCalleeEndsTheCallWithItsReasonAndAnAnsweredCallIsActiveOnBothSides() throws Exception {
    if (CoreManager.getInstance() == null) {
      CoreManager.create(RuntimeEnvironment.getApplication());
    }
    Events alice = new Events();
    Events bob = new Events();
    PjsipClient a = client("alice@example.org", alice);
    PjsipClient b = client("bob@example.org", bob);

    a.makeCall("bob@example.org", "first");
    assertEquals("CONNECTING", alice.next());
    assertEquals("incoming from alice@example.org", bob.next());
    assertEquals("RINGING", bob.next());
    assertEquals("RINGING", alice.next());
    b.hangup(bob.callKey, CallEndReason.USER_BUSY);
    assertEquals("ENDED USER_BUSY", bob.next());
    assertEquals("ENDED USER_BUSY", alice.next());

    a.makeCall("bob@example.org", "second");
    assertEquals("CONNECTING", alice.next());
    assertEquals("incoming from alice@example.org", bob.next());
    assertEquals("RINGING", bob.next());
    assertEquals("RINGING", alice.next());
    b.answerCall(bob.callKey);
    assertEquals("ACTIVATING", bob.next());
    assertEquals("ACTIVE", alice.next());
    assertEquals("ACTIVE", bob.next());
    a.hangup("second", CallEndReason.NORMAL);
    assertEquals("ENDED NORMAL", alice.next());
    assertEquals("ENDED NORMAL", bob.next());

    a.makeCall("carol@example.org", "third");
    assertEquals("CONNECTING", alice.next());
    assertEquals("ENDED USER_NOT_FOUND", alice.next());

    a.destroy();
    b.destroy();
    assertEquals("destroyed", alice.next());
  }
}
