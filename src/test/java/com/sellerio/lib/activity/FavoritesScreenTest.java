/*
 * Checks the favorites screen (the list of chats) for a signed-in user. The test registers three
 * users and signs in as one of them. Through send, it writes a text to each of the other two, so
 * both chats exist before the screen is launched via LoginActivity. It then checks, in order, that
 * each row shows its last message, that search narrows the list to the matching chat and bolds the
 * match, that back restores the list, that a tap starts ChatActivity for that row's user, and that
 * the row's delete menu item removes the chat. row finds a chat's row by any text inside it.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.findText;
import static com.sellerio.lib.TestScreens.next;
import static com.sellerio.lib.TestScreens.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestScreens;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message2.TextPayload;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favorites screen (the chats list) of a signed-in user with two chats. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesScreenTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	/** The row of the chat list that shows the text. */
	private static View row(FavoritesActivity favorites, String text) {
		RecyclerView list = (RecyclerView) favorites.findViewById(android.R.id.list);
		// Climbs from the matched text view up to the list's direct child, the row; gives null
		// when the text is not shown, which the test uses to prove a chat is absent.
		View view = findText(list, text);
		while (view != null && view.getParent() != list) view = (View) view.getParent();
		return view;
	}

	/** Sends a text in the chat with the user, as the chat screen does. */
	private static void send(final String jid, String text) throws Exception {
		final CoreManager core = CoreManager.getInstance();
		// The user and the chat are found or created in a background task; result waits for it, so
		// the returned chat id is ready.
		Chat chat = result(bolts.Task.callInBackground(() -> {
			User user = core.getUserDao().findOrCreate(jid);
			return core.getOtrStatusManager().findOrCreateChat(user.id);
		}));
		// The text goes through the same dispatcher the app uses, so it becomes the chat's last
		// message for the favorites list.
		core.getMessageDispatcher().sendMessage(new TextPayload(text), chat.id, 0L, true);
	}

	@Test
	public void listsChatsSearchesOpensAndDeletesAChat() throws Exception {
		// Puts a fixed value into the secure ANDROID_ID setting before signing in.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		TestAccounts.register(server.getUrl(), "kate", "secret9");
		TestAccounts.register(server.getUrl(), "ivan", "secret10");
		TestAccounts.register(server.getUrl(), "judy", "secret11");
		result(CoreManager.getInstance().getSessionManager().signIn("kate@chat.example", "secret9", true));
		// Both chats are created here, before the favorites screen opens; judy's message is sent
		// last.
		send("ivan@chat.example", "pizza at eight?");
		send("judy@chat.example", "see you tomorrow");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellerio.lib");
		final FavoritesActivity favorites = next(TestScreens.launch(LoginActivity.class, launch).get(), FavoritesActivity.class).get();
		// Each chat with its last message.
		await("chats shown", () -> findText(favorites.findViewById(android.R.id.list), "see you tomorrow") != null
				&& findText(favorites.findViewById(android.R.id.list), "pizza at eight?") != null);
		assertNotNull(row(favorites, "ivan"));
		assertNotNull(row(favorites, "judy"));

		// The search finds the message text, in bold in the snippet, and leaves the other chat out.
		assertTrue(shadowOf(favorites).clickMenuItem(R.id.sf__menu_action_search));
		((EditText) favorites.findViewById(R.id.searchTextView)).setText("pizza");
		// Filtering is asynchronous: judy's chat must drop out, while ivan's chat, whose message
		// contains "pizza", stays.
		await("search narrowed", () -> row(favorites, "judy") == null && row(favorites, "ivan") != null);
		Spanned snippet = (Spanned) findText(favorites.findViewById(android.R.id.list), "pizza at eight?").getText();
		// The snippet is a Spanned, and its first StyleSpan must cover exactly the query; for
		// "pizza at eight?" that is the first five characters.
		StyleSpan bold = snippet.getSpans(0, snippet.length(), StyleSpan.class)[0];
		assertEquals("pizza", snippet.subSequence(snippet.getSpanStart(bold), snippet.getSpanEnd(bold)).toString());
		// A back key press closes the search, and judy's row must come back.
		favorites.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		await("search closed", () -> row(favorites, "judy") != null);

		// A tap opens the chat.
		row(favorites, "ivan").performClick();
		// peek waits for the start without taking the intent; getNextStartedActivity then takes it
		// for the checks.
		await("chat opened", () -> shadowOf(favorites).peekNextStartedActivity() != null);
		Intent chat = shadowOf(favorites).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("ivan@chat.example", ((User) chat.getParcelableExtra("user")).jid);

		// Delete from the row's menu removes the chat from the list.
		ContextMenuBuilder menu = new ContextMenuBuilder(favorites);
		row(favorites, "judy").createContextMenu(menu);
		String delete = favorites.getString(R.string.sf__favorite_chat_action_delete);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (delete.contentEquals(item.getTitle())) menu.performItemAction(item, 0);
		}
		// Removal is asynchronous, so the test waits for judy's row to go before checking that
		// ivan's is still there.
		await("chat deleted", () -> row(favorites, "judy") == null);
		assertNotNull(row(favorites, "ivan"));
		assertNull(row(favorites, "judy"));
	}
}
