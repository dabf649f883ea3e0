/*
 * Runs WebSocketApi clients against a StubServer created for each test. The tests cover signing
 * in, signing back in as the same user after the server drops and returns on its old port,
 * refusing a wrong password over both REST and the socket, and relaying a message between two
 * accounts with its delivery report. Every client made through newApi is kept, so stopServer can
 * log out the ones still signed in before stopping the server. The clients report on their own
 * threads, so tests block on a Recorder's queue or poll getSession with a time limit.
 */
package com.sellerio.sdk.backend.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.rest.SelleRioRest;
import com.sellerio.lib.rest.api.GetTokensBody;
import com.sellerio.lib.rest.api.GetTokensResponse;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.ChatDataWithMembers;
import com.sellerio.sdk.backend.ChatMemberData;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.MessageStatus;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.crypto.CryptoManagerImpl;
import com.sellerio.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class WebSocketApiTest {
  /**
   * Replaced by a new server on the same port in the reconnect test, so stopServer always stops
   * whichever one is current.
   */
  private StubServer server;
  private final List<WebSocketApi> apis = new ArrayList<>();

  /** Records what the backend hands to the app. */
  private static class Recorder implements BackendApi.Listener {
    /**
     * One queue holds all three kinds of updates plus the authorization-failure marker string, in
     * arrival order; next picks out one type.
     */
    final BlockingQueue<Object> updates = new LinkedBlockingQueue<>();

    @Override
    public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
        Collection<InfoMessageUpdate> infos) {
      // Incoming messages go in first, then statuses, then infos, so updates from one call keep
      // that order in the queue.
      updates.addAll(incoming);
      updates.addAll(statuses);
      updates.addAll(infos);
    }

    @Override public void onSessionStateChanged() {}
    @Override public void onDeviceLocked() {}
    /**
     * Only authorization failure is recorded, as a string a test can wait for with
     * next(String.class); the other two callbacks are ignored.
     */
    @Override public void onAuthorizationFailed() { updates.add("authorization failed"); }

    <T> T next(Class<T> type) throws InterruptedException {
      // Takes updates in order and drops those of other types. Each poll waits up to 10 seconds,
      // so the method gives up only when no update of any kind arrives for that long, and then it
      // fails the test.
      for (Object update; (update = updates.poll(10, TimeUnit.SECONDS)) != null; ) {
        if (type.isInstance(update)) return type.cast(update);
      }
      throw new AssertionError("no " + type.getSimpleName());
    }
  }

  @Before
  public void startServer() throws Exception {
    // Port 0 is passed in; the reconnect test reads the port actually in use from
    // getListeningPort.
    server = new StubServer(0).begin();
    // A device has an ANDROID_ID; Robolectric's has none until set.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
  }

  @After
  public void stopServer() {
    // Skips clients that are no longer logged in, such as the one refused a wrong password.
    for (WebSocketApi api : apis) if (api.isLoggedIn()) api.logout();
    server.stop();
  }

  private SelleRioRest rest() {
    // Builds a Retrofit client for the stub server's REST endpoint anew on each call.
    return new RestAdapter.Builder().setEndpoint(server.getUrl()).build().create(SelleRioRest.class);
  }

  private void register(String username, String password) throws Exception {
    TestAccounts.register(server.getUrl(), username, password);
  }

  private WebSocketApi newApi(BackendApi.Listener listener) {
    Context context = RuntimeEnvironment.getApplication();
    // The socket URI comes from the sellerio.server system property, with its leading http turned
    // into ws (https becomes wss). If the property is missing, getProperty gives null and this
    // line throws a NullPointerException.
    String uri = System.getProperty("sellerio.server").replaceFirst("^http", "ws");
    WebSocketApi api = new WebSocketApi(context, new CryptoManagerImpl(context), uri, null);
    api.setListener(listener);
    apis.add(api);
    return api;
  }

  private static String awaitSession(WebSocketApi api) throws InterruptedException {
    // Polls up to 200 times, 50 ms apart, about 10 seconds in all, for the session to appear after
    // activate.
    for (int i = 0; i < 200 && api.getSession() == null; i++) Thread.sleep(50);
    assertNotNull("signed in", api.getSession());
    // Returns the signed-in user's guid, which tests use to compare identities across a reconnect
    // and to address messages.
    return api.getSession().getSelfGuid();
  }

  @Test
  public void registersSignsInAndReconnectsWithTheSameDeviceAfterTheServerDropsIt() throws Exception {
    register("alice", "secret1");
    GetTokensBody credentials = new GetTokensBody();
    credentials.username = "alice@chat.example";
    credentials.password = "secret1";
    GetTokensResponse tokens = rest().getTokens(credentials);
    assertNotNull(tokens.oauth2.accessToken);
    // A fresh registration is expected to carry exactly one alias.
    assertEquals(1, tokens.user.aliases.size());
    WebSocketApi api = newApi(new Recorder());
    api.login("alice@chat.example", "secret1");
    // As in every test here, login comes before activate; the session appears only later, so
    // awaitSession polls for it.
    api.activate();
    String guid = awaitSession(api);

    // The server goes away; the client retries with back-off until it is back on the same port.
    int port = server.getListeningPort();
    server.stop();
    // Waits up to 100 × 50 ms = 5 s for the client to notice the drop and clear its session, then
    // 1.5 s more before restarting.
    for (int i = 0; i < 100 && api.getSession() != null; i++) Thread.sleep(50);
    Thread.sleep(1500);
    // The new server gets the old server's state, and the guid check below confirms that the
    // client signs back in as the same user.
    server = new StubServer(port, server.getState()).begin();

    assertEquals(guid, awaitSession(api));
    assertTrue(api.isLoggedIn());
  }

  @Test
  public void refusesAWrongPassword() throws Exception {
    register("alice", "secret1");
    GetTokensBody credentials = new GetTokensBody();
    credentials.username = "alice@chat.example";
    credentials.password = "wrong";
    try {
      rest().getTokens(credentials);
      fail();
    } catch (RetrofitError e) {
      // The token endpoint answers a wrong password with HTTP 401, which Retrofit raises as a
      // RetrofitError carrying that response.
      assertEquals(401, e.getResponse().getStatus());
    }
    Recorder recorder = new Recorder();
    WebSocketApi api = newApi(recorder);
    api.login("alice@chat.example", "wrong");
    api.activate();
    // Over the socket the same password ends in onAuthorizationFailed within next's wait, and the
    // client is left logged out.
    assertEquals("authorization failed", recorder.next(String.class));
    assertFalse(api.isLoggedIn());
  }

  @Test
  public void relaysAMessageAndReportsItsDelivery() throws Exception {
    register("alice", "secret1");
    register("bob", "secret2");
    Recorder aliceUpdates = new Recorder();
    Recorder bobUpdates = new Recorder();
    WebSocketApi alice = newApi(aliceUpdates);
    WebSocketApi bob = newApi(bobUpdates);
    alice.login("alice@chat.example", "secret1");
    bob.login("bob@chat.example", "secret2");
    alice.activate();
    bob.activate();
    awaitSession(alice);
    String bobGuid = awaitSession(bob);

    // Creates a chat with bob's login name as the only listed member; the returned members must
    // include bob's guid as seen from his own session.
    ChatDataWithMembers chat = alice.createChat("", Collections.singletonList("bob@chat.example"), 2);
    List<String> guids = new ArrayList<>();
    for (ChatMemberData member : chat.getMembers()) guids.add(member.getGuid());
    assertTrue(guids.contains(bobGuid));

    // The text is addressed to bob's guid inside alice's outgoing message.
    MemberText text = new MemberText(bobGuid, "hello");
    // The first returned id must match both the message bob receives and the status report alice
    // gets.
    List<String> ids = alice.sendMessages(Collections.singletonList(
        new OutgoingMessageData(chat.getId(), Collections.singletonList(text), null)));

    IncomingMessageUpdate received = bobUpdates.next(IncomingMessageUpdate.class);
    assertEquals("hello", received.getContent());
    assertEquals(ids.get(0), received.getMessageId());
    // Skips any other update types alice receives until a status arrives; it must say DELIVERED
    // for bob's guid.
    MessageStatusUpdate delivered = aliceUpdates.next(MessageStatusUpdate.class);
    assertEquals(ids.get(0), delivered.getMessageId());
    assertEquals(MessageStatus.DELIVERED, delivered.getMessageStatus());
    assertEquals(bobGuid, delivered.getMemberGuid());
  }
}
