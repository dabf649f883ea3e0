package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.result;
import static com.sellerio.lib.TestApp.freshBus;
import static com.sellerio.lib.activity.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.ui.HistoryDurationSpinner;
import com.sellerio.sdk.backend.websocket.WebSocketApi;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A contact's info screen, opened from the contacts tab: rename, the chat's history duration and
 * hiding, and deleting the chat's history; a contact deleted from the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	@After
	public void resetBus() throws Exception {
		freshBus();
	}

	private static <T> T inBackground(Callable<T> call) throws Exception {
		return result(bolts.Task.callInBackground(call));
	}

	@Test
	public void renamesTheContactSetsItsChatAndDeletesTheHistory() throws Exception {
		final CoreManager core = signIn(server.getUrl(), "alice", "bob");
		WebSocketApi bob = device(server.getUrl(), "bob");
		ContactsActivity contacts = contactsScreen().get();
		result(core.getContactManager().addContact("bob@chat.example", 5000L));
		contextMenu(shown(content(contacts), "bob"), text(R.string.sf__contact_action_info));
		final ContactInfoActivity info = next(contacts, ContactInfoActivity.class).get();
		final EditText name = (EditText) info.findViewById(R.id.name);
		await("contact shown", new Callable<Boolean>() {
			@Override public Boolean call() { return name.getText().toString().equals("bob"); }
		});
		final Callable<User> stored = new Callable<User>() {
			@Override public User call() { return core.getUserDao().findByJid("bob@chat.example"); }
		};

		// Typing renames nothing; the name is sent when submitted.
		name.setText("Bobby");
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		assertEquals("bob", inBackground(stored).name);
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await("renamed", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return "Bobby".equals(inBackground(stored).name); }
		});

		// The chat's own history duration and hiding are stored with the chat.
		final long bobId = inBackground(stored).id;
		final Callable<Chat> chat = new Callable<Chat>() {
			@Override public Chat call() { return core.getChatDao().findByUserId(bobId); }
		};
		// Until the screen has bound the contact's chat, it ignores the changes and binding then shows the stored ones
		// again, so they are made until they are stored.
		await("chat settings stored", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				Spinner duration = (Spinner) info.findViewById(R.id.history_duration_spinner);
				duration.setSelection(2);
				((CompoundButton) info.findViewById(R.id.hide_messages_switch)).setChecked(true);
				ShadowLooper.idleMainLooper();
				// The binding's own selection can land between two of these and swallow the change, so
				// the choice is also reported to the spinner's listener, as a tap on it is.
				if (duration.getOnItemSelectedListener() != null) {
					duration.getOnItemSelectedListener().onItemSelected(duration, duration.getSelectedView(), 2, 2);
				}
				Chat stored = inBackground(chat);
				return Long.valueOf(HistoryDurationSpinner.DURATIONS_MS[2]).equals(stored.historyDuration) && Boolean.TRUE.equals(stored.hideMessages);
			}
		});

		// A text sent in the chat opened from here is gone once the history is deleted.
		info.findViewById(R.id.chat_button).performClick();
		final ChatActivity chatScreen = next(info, ChatActivity.class).get();
		await("chat open", new Callable<Boolean>() {
			@Override public Boolean call() { return chatScreen.findViewById(R.id.list).getVisibility() == android.view.View.VISIBLE; }
		});
		((EditText) chatScreen.findViewById(R.id.message_field)).setText("hello Bob");
		chatScreen.findViewById(R.id.send_button).performClick();
		final Callable<Boolean> anyMessage = new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return core.getMessageStore().getLatestMessage(chat.call().id) != null; }
		};
		await("message stored", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return inBackground(anyMessage); }
		});
		info.findViewById(R.id.delete_history_button).performClick();
		confirm();
		await("history deleted", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return !inBackground(anyMessage); }
		});
		bob.logout();
	}

	@Test
	public void deletesAContactFromTheContactsTab() throws Exception {
		final CoreManager core = signIn(server.getUrl(), "erin", "frank");
		ContactsActivity contacts = contactsScreen().get();
		result(core.getContactManager().addContact("frank@chat.example", 5000L));
		contextMenu(shown(content(contacts), "frank"), text(R.string.sf__contact_action_delete));
		confirm();
		await("deleted", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				return text(R.string.sf__contact_action_delete_succeed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(inBackground(new Callable<Boolean>() {
			@Override public Boolean call() { return core.getContactManager().hasContact("frank@chat.example"); }
		}));
	}
}
