/*
 * Checks the sign-in screen against a test server with a registered account. A blank password must
 * raise a field error and show no dialog. A wrong password must produce an alert with the
 * password-failure message, create no session and start no other screen.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.EditText;

import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestScreens;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in screen refuses an empty field and a wrong password with its own messages. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	@Test
	public void refusesAnEmptyFieldAndAWrongPassword() throws Exception {
		// A fixed device id is set before the app launches, so sign-in has an id to report.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The account exists with a known password, so the later attempt fails on the password and
		// not on an unknown name.
		TestAccounts.register(server.getUrl(), "erin", "secret5");
		LoginActivity login = TestScreens.launch(LoginActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellerio.lib")).get();
		EditText name = (EditText) login.findViewById(R.id.login_field);
		EditText password = (EditText) login.findViewById(R.id.password_field);
		String blank = login.getString(R.string.sf__field_cannot_be_blank);

		// An empty password is refused on the field; nothing is sent.
		name.setText("erin");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(blank, String.valueOf(password.getError()));
		// No dialog means the blank field was caught locally, before any request.
		assertNull(ShadowAlertDialog.getLatestDialog());

		// A wrong password: the server refuses it and the screen says so.
		password.setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		final String refused = login.getString(R.string.sf__login_failed_msg_password);
		// Waits until the latest alert is showing with the password-failure text; contentEquals
		// compares it against the dialog message as a CharSequence.
		await("refusal shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& refused.contentEquals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A refused sign-in leaves no session and opens no next screen.
		assertNull(CoreManager.getInstance().getSession());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
