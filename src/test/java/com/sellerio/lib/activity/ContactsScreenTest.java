/*
 * Drives the contacts tab and the add-contact screen through Robolectric, against the test server
 * shared by the class. Before each test, signIn registers a user under a fresh numbered name and
 * signs in as that user. openContacts then goes from the launcher intent through LoginActivity to
 * FavoritesActivity and its contacts button. One test checks that the add screen refuses your own
 * name and a contact already in the list, and that a valid name opens a chat. The other checks
 * that a contact added through the manager is listed under its letter and opens a chat when
 * tapped.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.findText;
import static com.sellerio.lib.TestScreens.next;
import static com.sellerio.lib.TestScreens.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestScreens;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The contacts tab and the add-contact screen, opened from the favorites screen of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {
	@ClassRule
	public static final TestServer server = new TestServer();
	/**
	 * Static, so the count survives JUnit's new instance for each test; every test's user gets its
	 * own suffix and registers on the shared server without a clash.
	 */
	private static int users;
	/**
	 * This test's signed-in user name, which the add-contact test then types to try adding
	 * yourself.
	 */
	private String user;

	/** The bus outlives each test's Application; the next test starts with a bus of its own. */
	@After
	public void resetBus() throws Exception {
		TestApp.freshBus();
	}

	@Before
	public void signIn() throws Exception {
		// Puts a fixed value into the secure ANDROID_ID setting before the session is started.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Pre-increment: the first test signs in as frank1, the next as frank2.
		user = "frank" + ++users;
		TestAccounts.register(server.getUrl(), user, "secret6");
		// Waits for the sign-in task, so the screens open with a session already in place.
		result(CoreManager.getInstance().getSessionManager().signIn(user + "@chat.example", "secret6", true));
	}

	/** The contacts screen, from the launcher's favorites screen through its contacts button. */
	private ContactsActivity openContacts() {
		// The launch intent starts LoginActivity; next then takes the FavoritesActivity that it
		// started.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellerio.lib");
		FavoritesActivity favorites = next(TestScreens.launch(LoginActivity.class, launch).get(), FavoritesActivity.class).get();
		favorites.findViewById(R.id.contacts_button).performClick();
		return next(favorites, ContactsActivity.class).get();
	}

	@Test
	public void addsAContactByNameAndRefusesYourself() throws Exception {
		TestAccounts.register(server.getUrl(), "gina", "secret7");
		ContactsActivity contacts = openContacts();
		// The add-contact action lives in the contacts screen's options menu.
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.sf__menu_action_add_contact));
		AddContactActivity add = next(contacts, AddContactActivity.class).get();
		EditText name = (EditText) add.findViewById(R.id.jid_field);

		// Your own name must bring up the refusal dialog, and no contact may be stored for it.
		name.setText(user);
		add.findViewById(R.id.add_button).performClick();
		assertEquals(add.getString(R.string.sf__add_contact_cannot_add_yourself),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(CoreManager.getInstance().getContactManager().hasContact(user + "@chat.example"));

		// gina was registered at the start of this test, so the server knows her name.
		name.setText("gina");
		add.findViewById(R.id.add_button).performClick();
		// Adding runs asynchronously; peek waits without taking the intent, which
		// getNextStartedActivity then takes.
		await("chat opened", () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent chat = shadowOf(add).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("gina@chat.example", ((User) chat.getParcelableExtra("user")).jid);
		// On success the add screen finishes itself and leaves the chat in front.
		assertTrue(add.isFinishing());
		assertTrue(CoreManager.getInstance().getContactManager().hasContact("gina@chat.example"));

		// A contact already in the list is refused.
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.sf__menu_action_add_contact));
		AddContactActivity again = next(contacts, AddContactActivity.class).get();
		((EditText) again.findViewById(R.id.jid_field)).setText("gina");
		again.findViewById(R.id.add_button).performClick();
		// The refusal message is polled rather than read once, because it may not be showing right
		// after the click.
		final String exists = again.getString(R.string.sf__add_contact_already_exists);
		await("refusal shown", () -> exists.contentEquals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A refused add leaves the screen open so the name can be changed.
		assertFalse(again.isFinishing());
	}

	@Test
	public void listsTheContactsAndOpensAChat() throws Exception {
		TestAccounts.register(server.getUrl(), "hank", "secret8");
		final ContactsActivity contacts = openContacts();
		// The contact is added through the manager rather than the screen; the list must pick it
		// up on its own.
		result(CoreManager.getInstance().getContactManager().addContact("hank@chat.example", 0));
		await("contact shown", () -> findText(contacts.findViewById(R.id.list_container), "hank") != null);
		// Contacts are grouped under letter headers, so hank is listed under H.
		assertNotNull("letter section", findText(contacts.findViewById(R.id.list_container), "H"));
		((android.view.View) findText(contacts.findViewById(R.id.list_container), "hank").getParent()).performClick();
		await("chat opened", () -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("hank@chat.example", ((User) chat.getParcelableExtra("user")).jid);
	}
}
