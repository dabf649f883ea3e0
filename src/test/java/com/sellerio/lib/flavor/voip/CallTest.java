/*
 * Drives VoIP calls between two signed-in app instances: Alice's in this Robolectric application
 * through CoreManager, and Bob's in a SecondApp, whose objects are reached by method and class
 * name. The before-step grants the audio and phone-state permissions, fakes a connected Wi-Fi
 * network and the player's media lengths, and registers fresh accounts for the round. It then
 * signs both users in, opens a screen on each side so both backends come up, and opens Alice's
 * chat with Bob. Each test places a call with placeCall, finds the matching call screens through
 * nextCallScreen, and checks what the screens, VoipManager, notifications or the chat list show.
 */
package com.sellerio.lib.flavor.voip;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.activity.AboutActivity;
import com.sellerio.lib.activity.CallActivity;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.activity.FavoritesActivity;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/** VoIP calls from a one-to-one chat between this app (Alice) and a second instance of it (Bob) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CallTest {
  @ClassRule
  public static final TestServer server = new TestServer();
  /**
   * Static, so it counts up across the tests of the class: the first run registers alice1 and
   * bob1, the next alice2 and bob2, and no two tests register the same name on the class-wide
   * server.
   */
  private static int round;
  /**
   * Started intents taken off the application's queue but not yet matched. getNextStartedActivity
   * removes each intent it returns, so one of Bob's starts seen while looking for Alice's screen
   * stays here for a later search.
   */
  private final List<Intent> started = new ArrayList<>();
  private String alice, bobJid;
  private SecondApp bob;
  private ChatActivity chat;

  /** Alice and Bob, each signed in on an app instance of their own; Alice has her chat with Bob open. */
  @Before
  public void signIn() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Every media file the app plays reports a length of 1000 ms and a preparation delay of 0.
    ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    round++;
    alice = "alice" + round;
    String bobName = "bob" + round;
    bobJid = bobName + "@chat.example";
    TestAccounts.register(server.getUrl(), alice, "secret1");
    TestAccounts.register(server.getUrl(), bobName, "secret2");
    CoreManager core = CoreManager.getInstance();
    result(core.getSessionManager().signIn(alice + "@chat.example", "secret1", true));
    bob = new SecondApp(bobName);
    // SecondApp.call returns Object, so the sign-in task is cast before result waits for it; the
    // final true is the save-password flag, as in Alice's sign-in.
    result((bolts.Task<?>) SecondApp.call(SecondApp.call(bob.core(), "getSessionManager"), "signIn", bobJid, "secret2", true));
    // Both have the app open (Alice her chat list, Bob a screen without fragments, which Android would load with the
    // first instance's classes), which brings their backend up.
    Robolectric.buildActivity(FavoritesActivity.class).setup();
    // Bob's screen class is looked up by name in his own instance and started with no intent.
    callScreen(bob.type(AboutActivity.class.getName()), null);
    Object bobBackend = SecondApp.call(bob.core(), "getChatManager");
    // Polls until both backends report an active session; Bob's answer comes back boxed from
    // SecondApp.call and is unboxed by the cast.
    await("both online", () -> core.getChatManager().isSessionActive() && (Boolean) SecondApp.call(bobBackend, "isSessionActive"));
    // The user lookup and the intent builder run off the main thread as bolts tasks, and result
    // waits for each one.
    User peer = result(bolts.Task.callInBackground(() -> core.getUserDao().findOrCreate(bobJid)));
    Intent intent = result(bolts.Task.callInBackground(
        () -> new ChatActivity.ChatIntentBuilder(app).withUser(peer).getIntent()));
    chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    // The tests' call button needs calls to be possible, so setup ends only once VoipManager
    // reports support.
    await("calls possible", () -> core.getVoipManager().isCallSupported());
  }

  /** Alice's call button, confirmed; returns her call screen. */
  private Activity placeCall() throws Exception {
    // Searched from the decor view, which also holds views outside the activity's content area.
    chat.getWindow().getDecorView().findViewById(R.id.call_button).performClick();
    ShadowLooper.idleMainLooper();
    // The dialog shown last is the call confirmation; its positive button starts the call.
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return callScreen(CallActivity.class, nextCallScreen(RuntimeEnvironment.getApplication().getPackageName()));
  }

  /** The next call screen started by the app instance of that package. */
  private Intent nextCallScreen(String packageName) throws Exception {
    // A one-element array lets the lambda hand out its match, since a local it captures must be
    // effectively final.
    final Intent[] found = new Intent[1];
    await("call screen of " + packageName, () -> {
      Intent next;
      // Drains the whole queue on every poll, so intents from both instances collect in started.
      while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
        started.add(next);
      }
      for (Intent i : started) {
        // The package tells the two instances apart; endsWith accepts a CallActivity from either
        // one.
        if (i.getComponent().getPackageName().equals(packageName) && i.getComponent().getClassName().endsWith("CallActivity")) {
          // The shown screen (singleTop) takes the other starts of the same call.
          started.removeIf(s -> s.getComponent().equals(i.getComponent()) && s.getStringExtra("call_id").equals(i.getStringExtra("call_id")));
          found[0] = i;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /**
   * Bob's classes come as Class<?>, which needs this unchecked cast before Robolectric builds the
   * activity.
   */
  @SuppressWarnings("unchecked")
  private static Activity callScreen(Class<?> type, Intent intent) {
    return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
  }

  private Activity bobsCallScreen() throws Exception {
    return callScreen(bob.type(CallActivity.class.getName()), nextCallScreen(bob.application.getPackageName()));
  }

  /**
   * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
   */
  private static boolean shown(Activity screen, int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static String status(Activity screen) {
    return ((TextView) screen.findViewById(R.id.status_label)).getText().toString();
  }

  /**
   * Depth-first walk that appends the text of every TextView with id label to into, in view order,
   * and returns the same list.
   */
  private static List<String> labels(View view, List<String> into) {
    if (view instanceof TextView && view.getId() == R.id.label) {
      into.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labels(((ViewGroup) view).getChildAt(i), into);
    }
    return into;
  }

  private List<String> chatLabels() {
    ListView list = (ListView) chat.findViewById(R.id.list);
    // A ListView creates its row views only once it is measured and laid out; the 4000-pixel
    // height leaves room for many rows.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return labels(list, new ArrayList<String>());
  }

  @Test
  public void aCallIsAnsweredShownOnBothSidesHungUpAndRecordedInTheChat() throws Exception {
    final Activity aliceScreen = placeCall();
    final Activity bobScreen = bobsCallScreen();
    // The answer button appearing on Bob's screen marks the incoming call as ringing.
    await("Bob's phone rings", () -> shown(bobScreen, R.id.answer_call_button));
    assertEquals("Ringing…", status(bobScreen));
    assertTrue(shown(bobScreen, R.id.hangup_button));

    bobScreen.findViewById(R.id.answer_call_button).performClick();
    // The timer showing on both screens means the call connected on each side.
    await("both talk", () -> shown(aliceScreen, R.id.timer_label) && shown(bobScreen, R.id.timer_label));
    // While the call runs, Alice's status label is hidden and the timer takes its place.
    assertFalse(shown(aliceScreen, R.id.status_label));
    assertTrue(shown(aliceScreen, R.id.mute_button) && shown(bobScreen, R.id.speaker_button));

    aliceScreen.findViewById(R.id.mute_button).performClick();
    VoipManager voip = (VoipManager) CoreManager.getInstance().getVoipManager();
    // The call is found by the call_id extra of Alice's call screen intent.
    assertTrue(voip.findCallById(aliceScreen.getIntent().getStringExtra("call_id")).isMicMuted());
    aliceScreen.findViewById(R.id.speaker_button).performClick();
    assertTrue(((AudioManager) aliceScreen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

    bobScreen.findViewById(R.id.hangup_button).performClick();
    // startsWith, because the status can go on after those words.
    await("the call ended on both sides", () -> status(aliceScreen).startsWith("Call ended") && status(bobScreen).startsWith("Call ended"));
    // The row labels are joined through List.toString and searched for the recorded call.
    await("the call in the chat", () -> chatLabels().toString().contains(": Call ended"));
  }

  @Test
  public void aDeclinedCallAndACallToABusyPeerEndWithTheirReasons() throws Exception {
    VoipManager voip = (VoipManager) CoreManager.getInstance().getVoipManager();
    final Activity declined = placeCall();
    final Activity bobScreen = bobsCallScreen();
    await("Bob's phone rings", () -> shown(bobScreen, R.id.answer_call_button));
    // Hanging up while the phone still rings declines the call, which Alice's side records as
    // REJECTED.
    bobScreen.findViewById(R.id.hangup_button).performClick();
    await("the call declined", () -> status(declined).equals("Call cancelled"));
    assertEquals(CallEndReason.REJECTED, voip.findCallById(declined.getIntent().getStringExtra("call_id")).getEndReason());

    // Bob is on a phone call: his app answers busy.
    shadowOf((TelephonyManager) bob.application.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    final Activity busy = placeCall();
    await("Bob busy", () -> status(busy).equals("Busy"));
    assertEquals(CallEndReason.USER_BUSY, voip.findCallById(busy.getIntent().getStringExtra("call_id")).getEndReason());
  }

  @Test
  public void theChatsCallButtonDuringTheCallOpensItsCallScreen() throws Exception {
    final Activity aliceScreen = placeCall();
    final Activity bobScreen = bobsCallScreen();
    await("Bob's phone rings", () -> shown(bobScreen, R.id.answer_call_button));
    bobScreen.findViewById(R.id.answer_call_button).performClick();
    await("both talk", () -> shown(aliceScreen, R.id.timer_label));

    // Alice, back in her chat with Bob, taps its call button: her call screen opens again.
    chat.getWindow().getDecorView().findViewById(R.id.call_button).performClick();
    Intent reopened = nextCallScreen(RuntimeEnvironment.getApplication().getPackageName());
    // The same call_id shows that the button reopened the running call and did not start a new
    // one.
    assertEquals(aliceScreen.getIntent().getStringExtra("call_id"), reopened.getStringExtra("call_id"));

    aliceScreen.findViewById(R.id.hangup_button).performClick();
    await("the call ended", () -> status(aliceScreen).startsWith("Call ended"));
  }

  /** Bob's ongoing-call notification, once it offers that action. */
  private Notification bobsNotification(String action) throws Exception {
    final Notification[] found = new Notification[1];
    await("Bob's notification with " + action, () -> {
      for (Notification n : shadowOf((NotificationManager) bob.application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
        // Keeps Bob's notifications whose text starts with Alice's name and "@", and that offer
        // actions; String.valueOf turns a missing text into "null", which never matches.
        if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(alice + "@") && n.actions != null) {
          for (Notification.Action a : n.actions) {
            // The saved intent is the one inside the action's PendingIntent; when several
            // notifications match, the last one seen is kept.
            if (shadowOf(a.actionIntent).getSavedIntent().getAction().equals(action)) found[0] = n;
          }
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Hands the notification's action to Bob's app as the system does when it is tapped. */
  private void tap(Notification notification, String action) throws Exception {
    for (Notification.Action a : notification.actions) {
      Intent intent = shadowOf(a.actionIntent).getSavedIntent();
      if (intent.getAction().equals(action)) {
        // The receiver is built from Bob's instance's class and called directly with his
        // application as its context.
        BroadcastReceiver receiver = (BroadcastReceiver) bob.type(CallActionsReceiver.class.getName()).getConstructor().newInstance();
        receiver.onReceive(bob.application, intent);
      }
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void theCallNotificationAnswersAndHangsUp() throws Exception {
    final Activity aliceScreen = placeCall();
    // Bob leaves his ringing call screen; the call's notification offers to answer.
    final ActivityController<?> ringing = Robolectric.buildActivity((Class<Activity>) bob.type(CallActivity.class.getName()),
        nextCallScreen(bob.application.getPackageName())).setup();
    await("Bob's phone rings", () -> shown(ringing.get(), R.id.answer_call_button));
    // Pausing and stopping Bob's ringing screen takes it off the screen, so the answer has to come
    // from the notification.
    ringing.pause().stop();
    tap(bobsNotification("answer"), "answer");
    final Activity bobScreen = bobsCallScreen();
    await("both talk", () -> shown(aliceScreen, R.id.timer_label) && shown(bobScreen, R.id.timer_label));

    // The notification changes once the call is answered and then offers hangup, which
    // bobsNotification waits for.
    tap(bobsNotification("hangup"), "hangup");
    await("the call ended on both sides", () -> status(aliceScreen).startsWith("Call ended") && status(bobScreen).startsWith("Call ended"));
  }
}
