package com.sellerio.lib.flavor.voip;

import static org.junit.Assert.assertEquals;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.flavor.voip.command.EndCallCommand;
import com.sellerio.lib.flavor.voip.command.HangUpCommand;
import com.sellerio.lib.flavor.voip.command.StringCommand;
import com.sellerio.lib.flavor.voip.command.SwappedStringCommand;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two SIP connections of one JVM call each other through the pjsua2 stand-in's registrar, driven by the commands VoipManager submits. */
@RunWith(RobolectricTestRunner.class)
public class PjsipManagerTest {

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

  private static PjsipManager connect(String sipId, Events events) throws Exception {
    PjsipManager connection = new PjsipManager(events);
    connection.startup(sipId, "secret");
    assertEquals("registered true", events.next());
    return connection;
  }

  @Test
  public void busyCalleeEndsTheCallWithItsReasonAndAnAnsweredCallIsActiveOnBothSides() throws Exception {
    if (CoreManager.getInstance() == null) {
      CoreManager.create(RuntimeEnvironment.getApplication());
    }
    Events alice = new Events();
    Events bob = new Events();
    PjsipManager a = connect("alice@example.org", alice);
    PjsipManager b = connect("bob@example.org", bob);

    a.submitTask(new SwappedStringCommand("first", "bob@example.org"));
    assertEquals("CONNECTING", alice.next());
    assertEquals("incoming from alice@example.org", bob.next());
    assertEquals("RINGING", bob.next());
    assertEquals("RINGING", alice.next());
    b.submitTask(new EndCallCommand(bob.callKey, CallEndReason.USER_BUSY));
    assertEquals("ENDED USER_BUSY", bob.next());
    assertEquals("ENDED USER_BUSY", alice.next());

    a.submitTask(new SwappedStringCommand("second", "bob@example.org"));
    assertEquals("CONNECTING", alice.next());
    assertEquals("incoming from alice@example.org", bob.next());
    assertEquals("RINGING", bob.next());
    assertEquals("RINGING", alice.next());
    b.submitTask(new StringCommand(bob.callKey));
    assertEquals("ACTIVATING", bob.next());
    assertEquals("ACTIVE", alice.next());
    assertEquals("ACTIVE", bob.next());
    a.submitTask(new EndCallCommand("second", CallEndReason.NORMAL));
    assertEquals("ENDED NORMAL", alice.next());
    assertEquals("ENDED NORMAL", bob.next());

    a.submitTask(new SwappedStringCommand("third", "carol@example.org"));
    assertEquals("CONNECTING", alice.next());
    assertEquals("ENDED USER_NOT_FOUND", alice.next());

    a.shutdown();
    b.shutdown();
    assertEquals("destroyed", alice.next());
  }

  @Test
  public void everyReconnectRenewsTheRegistration() throws Exception {
    if (CoreManager.getInstance() == null) {
      CoreManager.create(RuntimeEnvironment.getApplication());
    }
    Events dave = new Events();
    PjsipManager connection = connect("dave@example.org", dave);

    connection.reconnect(0);
    assertEquals("registered true", dave.next());
    // A command queued behind that reconnect runs once it has finished.
    connection.submitTask(new HangUpCommand());
    assertEquals("registered true", dave.next());
    connection.reconnect(0);
    assertEquals("registered true", dave.next());

    connection.shutdown();
    assertEquals("destroyed", dave.next());
  }
}
