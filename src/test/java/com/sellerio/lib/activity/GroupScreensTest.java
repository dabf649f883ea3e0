/*
 * Drives group chats end to end: creating a group and adding participants, and the owner renaming
 * a group, removing a member and deleting the group. It also covers a member leaving, and an open
 * group chat's input, subtitle and rows. groupsTab starts every test: it signs in an Alice whose
 * names carry a per-run number, opens a device for Bob and switches to the second tab. It then
 * adds the requested contacts, opening a device for each one other than Bob. The server's state is
 * read back through Bob's device with groupSeenByBob, and members reduces it to bare names.
 * cleanUp logs out every device and the app's chat connection, then replaces the bus.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.result;
import static com.sellerio.lib.TestApp.freshBus;
import static com.sellerio.lib.activity.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.sdk.backend.ChatDataWithMembers;
import com.sellerio.sdk.backend.ChatMemberData;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;
import com.sellerio.sdk.backend.websocket.WebSocketApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The groups tab, group creation, adding participants and group settings, from the app's start
 * against the server stand-in; what the server holds is read by another member's device.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
	@ClassRule
	public static final TestServer server = new TestServer();
	/**
	 * Static run counter, so each test's users get a new number on the server shared by the class.
	 */
	private static int runs;
	/**
	 * Set by groupsTab; stays null if a test fails before that, which cleanUp checks.
	 */
	private WebSocketApi bob;
	/** The devices of the other contacts: a user is a chat member through a device. */
	private final List<WebSocketApi> others = new ArrayList<>();

	@After
	public void cleanUp() throws Exception {
		if (bob != null) bob.logout();
		for (WebSocketApi device : others) device.logout();
		// The app's connection closes, so that it delivers nothing into the next test's app.
		CoreManager.getInstance().getChatManager().logout();
		// The bus is replaced last, after the connections that could post to it are closed.
		freshBus();
	}

	/**
	 * Alice signs in here and opens the groups tab, with the named users added to her contacts (each of them
	 * online on a device of their own: a user is a chat member through a device).
	 */
	private ActivityController<ContactsActivity> groupsTab(String... names) throws Exception {
		// Incremented before use, so the first test's users are alice1, bob1, carol1 and dave1.
		runs++;
		CoreManager core = signIn(server.getUrl(), "alice" + runs, "bob" + runs, "carol" + runs, "dave" + runs);
		bob = device(server.getUrl(), "bob" + runs);
		ActivityController<ContactsActivity> screen = contactsScreen();
		((ViewPager) screen.get().findViewById(R.id.view_pager)).setCurrentItem(1);
		for (String name : names) {
			result(core.getContactManager().addContact(name + runs + "@chat.example", 5000L));
			// Bob already has a device from above, so only the other contacts get one here.
			if (!name.equals("bob")) others.add(device(server.getUrl(), name + runs));
		}
		return screen;
	}

	/** The group as Bob's device gets it from the server, or null. */
	private ChatDataWithMembers groupSeenByBob(String name) throws Exception {
		// Asks the server through Bob's device on every call, so each await sees the latest state;
		// null when none of Bob's chats has the name.
		for (ChatDataWithMembers chat : bob.getChats()) {
			if (chat.getName().equals(name)) return chat;
		}
		return null;
	}

	private static Collection<String> members(ChatDataWithMembers chat) {
		Collection<String> ids = new TreeSet<>();
		for (ChatMemberData member : chat.getMembers()) ids.add(member.getUserId().replaceFirst("\\d*@.*", ""));
		return ids;
	}

	@Test
	public void createsAGroupWithANameAndAddsParticipants() throws Exception {
		ActivityController<ContactsActivity> tabs = groupsTab("bob", "carol", "dave");
		final ContactsActivity contacts = tabs.get();
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.sf__menu_action_add_group));
		// The tab is paused while the add-group screen is in front, as on a device, and resumed
		// before the groups list is read again.
		tabs.pause();
		AddGroupActivity adding = next(contacts, AddGroupActivity.class).get();

		// Members picked from the contacts, then the name; a blank name is refused with the app's message.
		tap(content(adding), "bob");
		tap(content(adding), "carol");
		assertTrue(shadowOf(adding).clickMenuItem(R.id.sf__menu_action_next));
		// Lets the step after "next" (the name field) be shown before it is filled in.
		ShadowLooper.idleMainLooper();
		EditText name = (EditText) adding.findViewById(R.id.group_name_field);
		// Three spaces count as blank: done must set the field's error to the app's message and
		// create no group.
		name.setText("   ");
		assertTrue(shadowOf(adding).clickMenuItem(R.id.sf__menu_action_done));
		assertEquals(text(R.string.sf__field_cannot_be_blank), String.valueOf(name.getError()));
		name.setText("Trip");
		assertTrue(shadowOf(adding).clickMenuItem(R.id.sf__menu_action_done));
		final Activity creating = adding;
		await("group created", new Callable<Boolean>() {
			@Override public Boolean call() { return creating.isFinishing(); }
		});
		// Creating finishes the add screen and starts the new group's ChatActivity.
		started(adding, ChatActivity.class);
		// Alice is in the group without being picked, and Dave, a contact who was not picked, is
		// not.
		assertEquals(new TreeSet<>(Arrays.asList("alice", "bob", "carol")), members(groupSeenByBob("Trip")));

		// The groups tab lists it; its group info adds Dave.
		tabs.resume();
		contextMenu(shown(content(contacts), "Trip"), text(R.string.sf__group_info_title));
		GroupSettingsActivity settings = next(contacts, GroupSettingsActivity.class).get();
		assertTrue(shadowOf(settings).clickMenuItem(R.id.sf__menu_action_add_participants));
		final AddParticipantsActivity participants = next(settings, AddParticipantsActivity.class).get();
		tap(content(participants), "dave");
		assertTrue(shadowOf(participants).clickMenuItem(R.id.sf__menu_action_done));
		await("participant added", new Callable<Boolean>() {
			@Override public Boolean call() { return participants.isFinishing(); }
		});
		assertEquals(new TreeSet<>(Arrays.asList("alice", "bob", "carol", "dave")), members(groupSeenByBob("Trip")));
	}

	@Test
	public void ownerRenamesRemovesAMemberAndDeletesTheGroup() throws Exception {
		ContactsActivity contacts = groupsTab("bob", "carol").get();
		// The group is created through the chat manager rather than the screens, and then opened
		// from the tab.
		result(CoreManager.getInstance().getChatManager().createGroupChat("Team", Arrays.asList("bob" + runs + "@chat.example", "carol" + runs + "@chat.example")));
		contextMenu(shown(content(contacts), "Team"), text(R.string.sf__group_info_title));
		final GroupSettingsActivity settings = next(contacts, GroupSettingsActivity.class).get();

		EditText name = (EditText) settings.findViewById(R.id.group_name);
		name.setText("Crew");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await("renamed", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return groupSeenByBob("Crew") != null; }
		});

		// A member row asks before it removes.
		contextMenu(shown(settings.findViewById(R.id.list), "carol"), text(R.string.sf__group_info_user_menu_delete).replace("{name}", "carol" + runs));
		confirm();
		await("member removed", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception { return !members(groupSeenByBob("Crew")).contains("carol"); }
		});

		assertTrue(shadowOf(settings).clickMenuItem(R.id.sf__menu_action_delete_group_remote));
		confirm();
		await("deleted", new Callable<Boolean>() {
			@Override public Boolean call() { return settings.isFinishing(); }
		});
		// Once deleted, the group no longer appears among Bob's chats.
		assertNull(groupSeenByBob("Crew"));
	}

	@Test
	public void memberLeavesAGroup() throws Exception {
		ContactsActivity contacts = groupsTab().get();
		// Bob owns this group, created from his device with Alice as the only other member; Alice
		// therefore can only leave it.
		ChatDataWithMembers party = bob.createChat("Party", Arrays.asList("alice" + runs + "@chat.example"), 25);
		contextMenu(shown(content(contacts), "Party"), text(R.string.sf__group_info_title));
		final GroupSettingsActivity settings = next(contacts, GroupSettingsActivity.class).get();
		assertTrue(shadowOf(settings).clickMenuItem(R.id.sf__menu_action_leave_group));
		confirm();
		await("left", new Callable<Boolean>() {
			@Override public Boolean call() { return settings.isFinishing(); }
		});
		// After Alice leaves, Bob is the only member left.
		assertEquals(new TreeSet<>(Arrays.asList("bob")), members(groupSeenByBob(party.getName())));
	}

	@Test
	public void anOpenGroupChatIsSwitchedOffWhenTheOwnerRemovesYou() throws Exception {
		ContactsActivity contacts = groupsTab().get();
		ChatDataWithMembers club = bob.createChat("Club", Arrays.asList("alice" + runs + "@chat.example"), 25);
		tap(content(contacts), "Club");
		ChatActivity chat = next(contacts, ChatActivity.class).get();
		final View field = chat.findViewById(R.id.message_field);
		assertTrue(field.isEnabled());
		// The owner removes Alice from his device, and the open chat must react to the server's
		// update by disabling its input.
		bob.deleteChatMembers(club.getId(), Arrays.asList("alice" + runs + "@chat.example"));
		await("chat switched off", new Callable<Boolean>() {
			@Override public Boolean call() { return !field.isEnabled(); }
		});
	}

	@Test
	public void aGroupChatShowsItsMembersNamesAvatarsCountAndTyping() throws Exception {
		ContactsActivity contacts = groupsTab().get();
		PeerDevice carol = new PeerDevice("carol" + runs + "@chat.example", "secret");
		// Added to others so that cleanUp logs Carol's device out.
		others.add(carol.api);
		ChatDataWithMembers club = carol.api.createChat("Club", Arrays.asList("alice" + runs + "@chat.example"), 25);
		tap(content(contacts), "Club");
		final ChatActivity chat = next(contacts, ChatActivity.class).get();
		// Two participants: Carol, who created the group, and Alice.
		await("participant count", new Callable<Boolean>() {
			@Override public Boolean call() { return "2 participants".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())); }
		});

		// Alice writes first, which opens her session with Carol's device; Carol answers in the group.
		((EditText) chat.findViewById(R.id.message_field)).setText("hi");
		chat.findViewById(R.id.send_button).performClick();
		// Alice's send opens the session, and Carol answers only after her device reports it.
		carol.next(SessionCreatedUpdate.class);
		MessagePacket answer = new MessagePacket();
		answer.setContent(new TextPayload("hello club"));
		carol.send(club.getId(), answer);
		await("sender named", new Callable<Boolean>() {
			@Override public Boolean call() { return senderLabel(chat, "hello club").contains("carol" + runs); }
		});
		// An incoming group row shows the sender's avatar.
		assertEquals(View.VISIBLE, rowOf(chat, "hello club").findViewById(R.id.avatar).getVisibility());

		carol.api.sendTyping(club.getId());
		await("typing shown", new Callable<Boolean>() {
			@Override public Boolean call() { return String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith("carol" + runs + " is typing"); }
		});
	}

	/** The chat list's row holding the text, laid out as on a screen, or null. */
	private static View rowOf(ChatActivity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		// Until it is measured and laid out, the list may have no child rows; 480 by 4000 pixels
		// leaves room for every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			// A row counts as a match when any view in it has the text; that view may be nested
			// anywhere in the row.
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return list.getChildAt(i);
		}
		return null;
	}

	private static String senderLabel(ChatActivity chat, String text) {
		View row = rowOf(chat, text);
		// Gives an empty string while the row is not yet shown, so an await can keep polling; the
		// sender's name is shown in the row's time label.
		return row == null ? "" : ((TextView) row.findViewById(R.id.time_label)).getText().toString();
	}
}
