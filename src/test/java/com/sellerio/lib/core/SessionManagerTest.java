package com.sellerio.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import bolts.Task;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
  @ClassRule
  public static final TestServer server = new TestServer(true);

  /** Registers the user through the app's REST client. */
  static void register(CoreManager core, String username, String password) throws Exception {
    core.getRestClient().register(TestAccounts.registerBody(username, password));
  }

  static void await(Task<?> task) throws Exception {
    for (int i = 0; i < 400 && !task.isCompleted(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertTrue("done", task.isCompleted());
    assertNull(task.getError());
  }

  private static List<String> awaitPushTokens(String login, int count) throws Exception {
    List<String> tokens = server.getState().getPushTokens(login);
    for (int i = 0; i < 400 && tokens.size() != count; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
      tokens = server.getState().getPushTokens(login);
    }
    return tokens;
  }

  @Test
  public void registersRefusesAWrongPasswordSignsInAndKeepsThePushTokenWithTheBackendUntilSignOut() throws Exception {
    // A device has an ANDROID_ID; Robolectric's has none until set.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    CoreManager core = CoreManager.getInstance();
    register(core, "carol", "secret3");

    // A screen is showing, so the backend runs once the session starts.
    Robolectric.buildActivity(Activity.class).setup();
    SessionManager sessions = core.getSessionManager();
    // A mistyped password is refused with the error the login screen shows as a password message.
    Task<Void> refused = sessions.signIn("carol@chat.example", "secret4", true);
    refused.waitForCompletion(10, TimeUnit.SECONDS);
    assertTrue(refused.getError() instanceof SessionManager.AuthRejectedException);
    assertFalse(sessions.isSignedIn());

    await(sessions.signIn("carol@chat.example", "secret3", true));
    assertTrue(sessions.isSignedIn());
    String token = FirebaseInstanceId.getInstance().getToken();
    assertEquals(Collections.singletonList(token), awaitPushTokens("carol", 1));
    // The app keeps the token it registered, which tells the sign out there is one to remove.
    for (int i = 0; i < 200 && core.getTokenStore().getToken() == null; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertEquals(token, core.getTokenStore().getToken());

    await(sessions.unregisterDeviceTokenAsync().onSuccessTask(task -> sessions.signOut(false)));
    assertEquals(Collections.emptyList(), awaitPushTokens("carol", 0));
  }
}
