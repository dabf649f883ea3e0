/*
 * Walks through the three-step registration screen against a test server. An account holding one
 * name is created up front through the REST client, so entering that name must be refused as
 * taken. The test then takes the server's first suggestion, is refused once for a confirmation
 * that does not match the password, and completes the nickname, e-mail and terms step. It ends
 * when the completion screen starts and the suggested name is reported as taken. waitUntil and
 * next drive the pacing by idling the main looper between clicks.
 */
package com.sellerio.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.rest.api.Alias;
import com.sellerio.lib.rest.api.RegisterBody;
import com.sellerio.lib.rest.api.exception.AlreadyExistsException;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  @ClassRule
  public static final TestServer server = new TestServer();

  /**
   * Runs at most 400 rounds of idling the main looper and sleeping 25 ms, about 10 s of sleep, and
   * stops once the condition holds. The condition is evaluated on every round and once more for
   * the final assertion, so any side effect in it repeats each time.
   */
  static void waitUntil(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 400 && !condition.call(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertTrue(condition.call());
  }

  @Test
  public void registersThroughTheThreeSteps() throws Exception {
    RegisterBody taken = new RegisterBody();
    taken.email = "bob@mail.example";
    taken.password = "secret2";
    Alias alias = new Alias();
    alias.username = "bob";
    taken.aliases = Collections.singletonList(alias);
    // Registering this account first makes its alias a taken name for the first step.
    CoreManager.getInstance().getRestClient().register(taken);

    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.register_button).performClick();
    // Registration is started for a result from the login screen, and its intent is used to build
    // the registration activity.
    ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();

    // Step 1: the server's suggestions, a taken name refused.
    final ViewGroup suggestions = (ViewGroup) registration.findViewById(R.id.choose_account_number_panel);
    // Waits until the suggestion panel holds at least one button with non-empty text.
    waitUntil(() -> suggestions.getChildCount() > 0 && ((Button) suggestions.getChildAt(0)).getText().length() > 0);
    final EditText name = (EditText) registration.findViewById(R.id.name_input);
    name.setText("bob");
    name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    final String busy = registration.getString(R.string.sf__registration_name_is_busy);
    // The busy-name error only appears after a round trip to the server, hence the wait.
    waitUntil(() -> name.getError() != null && busy.contentEquals(name.getError()));
    Button suggestion = (Button) suggestions.getChildAt(0);
    String username = suggestion.getText().toString();
    suggestion.performClick();
    // next always returns true, so this condition clicks Next on every round until the password
    // field appears.
    waitUntil(() -> next(registration) && registration.findViewById(R.id.password_input) != null);

    // Step 2: a confirmation that differs is refused.
    final EditText password = (EditText) registration.findViewById(R.id.password_input);
    final EditText confirm = (EditText) registration.findViewById(R.id.password_confirm_input);
    password.setText("secret4");
    confirm.setText("secret5");
    // A single Next is pressed here, so the confirm error and the missing nickname field show that
    // the step did not advance.
    next(registration);
    ShadowLooper.idleMainLooper();
    assertNotNull(confirm.getError());
    assertTrue(registration.findViewById(R.id.nickname_input) == null);
    confirm.setText("secret4");
    waitUntil(() -> next(registration) && registration.findViewById(R.id.nickname_input) != null);

    // Step 3: nickname, e-mail and terms, then the account exists and the completion screen opens.
    ((EditText) registration.findViewById(R.id.nickname_input)).setText("Dana");
    ((EditText) registration.findViewById(R.id.email_input)).setText("dana@mail.example");
    ((CheckBox) registration.findViewById(R.id.agree_terms_checkbox)).setChecked(true);
    // Filling the nickname, e-mail and terms and pressing Next should create the account.
    next(registration);
    waitUntil(() -> {
      // peek leaves the intent in place for the assertion below, which consumes it with
      // getNextStartedActivity.
      Intent intent = shadowOf(registration).peekNextStartedActivity();
      return intent != null && RegistrationCompleteActivity.class.getName().equals(intent.getComponent().getClassName());
    });
    assertEquals(RegistrationCompleteActivity.class.getName(),
        shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    try {
      // The availability check throws AlreadyExistsException for the chosen suggestion, which
      // shows the new account holds it. Returning normally fails the test.
      CoreManager.getInstance().getRestClient().userNames("available", username);
      fail("the new account holds the name");
    } catch (AlreadyExistsException expected) {
    }
  }

  /**
   * Clicks the Next menu item and idles the main looper, then returns true so it can be chained
   * with && inside a waitUntil condition.
   */
  private static boolean next(Activity activity) {
    shadowOf(activity).clickMenuItem(R.id.sf__menu_action_next);
    ShadowLooper.idleMainLooper();
    return true;
  }
}
