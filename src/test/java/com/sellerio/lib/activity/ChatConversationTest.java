/*
 * Robolectric tests that drive the chat screen against the shared test server, with a PeerDevice
 * acting as Bob's phone that reads what the app sends and answers it. Each test registers a fresh
 * pair of accounts, signs the app in and waits for its chat session, and signOut undoes this
 * afterwards. Asynchronous work is waited on through await, which idles the main looper and polls
 * a condition, and through result, which does the same for a bolts Task; both are package-level
 * statics that ChatAttachmentsTest imports. The chat screen opened last is kept in shown so that
 * teardown can destroy it, and the row helpers lay the list out at a fixed size before reading its
 * children.
 */
package com.sellerio.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.packet.HandshakePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.peer.IdentityStatus;
import com.sellerio.lib.peer.Peer;
import com.sellerio.lib.packet.DeleteMessagePacket;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The chat screen between the app's user and a contact whose device answers (PeerDevice), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatConversationTest {
    /**
     * One server serves every test in the class, so its state lasts across tests; fresh account
     * names keep the tests apart.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    /**
     * Static because JUnit creates a new instance for each test; each test bumps it, giving
     * account names carol1 and bob1, then carol2 and bob2, and so on.
     */
    private static int accounts;
    private CoreManager core;
    private PeerDevice bob;
    private User bobUser;
    private String bobJid;
    /**
     * Controller of the chat screen opened last; open compares it with null to tell the test's
     * first open, and signOut destroys it.
     */
    private ActivityController<ChatActivity> shown;

    /** A fresh pair of accounts for each test: the app signs in as one, the other uses its own device. */
    @Before
    public void signIn() throws Exception {
        // Puts the same device id into the secure settings in every test before sign-in.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Incremented before registering, so the first test's accounts end in 1.
        accounts++;
        TestAccounts.register(server.getUrl(), "carol" + accounts, "secret3");
        TestAccounts.register(server.getUrl(), "bob" + accounts, "secret2");
        core = CoreManager.getInstance();
        // result blocks until the sign-in task completes and rethrows its error if it faulted.
        result(core.getSessionManager().signIn("carol" + accounts + "@chat.example", "secret3", true));
        // The app connects while one of its screens is in front.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        // The chat session goes active only once a screen is in front, which the line above
        // provides.
        await("connected", new Callable<Boolean>() {
            @Override public Boolean call() { return core.getChatManager().isSessionActive(); }
        });
        bobJid = "bob" + accounts + "@chat.example";
        bob = new PeerDevice(bobJid, "secret2");
        // The DAO lookup runs on a bolts background thread while result keeps idling the main
        // looper on the test thread.
        bobUser = result(bolts.Task.callInBackground(new Callable<User>() {
            @Override public User call() { return core.getUserDao().findOrCreate(bobJid); }
        }));
    }

    @After
    public void signOut() throws Exception {
        // The screen's lifecycle is run backwards before Bob's device logs out, and only then does
        // the app sign out and wait for that to finish.
        shown.pause().stop().destroy();
        bob.api.logout();
        result(core.getSessionManager().signOut(true));
    }

    /**
     * Each of the up to 2400 rounds advances the main looper by 25 ms, checks the condition on the
     * test thread and then sleeps 25 ms, so the wait gives up after about a minute of real
     * sleeping; a null answer counts as not yet.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2400; i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out: " + what);
    }

    /**
     * Waits through await rather than blocking on the task, so main-thread continuations can still
     * run; a faulted task rethrows its own error instead of returning.
     */
    static <T> T result(final bolts.Task<T> task) throws Exception {
        await("task", new Callable<Boolean>() {
            @Override public Boolean call() { return task.isCompleted(); }
        });
        if (task.isFaulted()) throw task.getError();
        return task.getResult();
    }

    /** Opens the chat with Bob as the contact list does, waits for its history and for the session Bob is given. */
    private ChatActivity open() throws Exception {
        // No first-new-message id is passed, so the intent names none.
        return open(null);
    }

    /** Opened from the chat list, which names the chat's first new message. */
    private ChatActivity open(final Long firstNewMessageId) throws Exception {
        // The intent builder takes the User and runs on a worker thread, like the other data
        // lookups in these tests.
        Intent intent = result(bolts.Task.callInBackground(new Callable<Intent>() {
            @Override public Intent call() { return new ChatActivity.ChatIntentBuilder(RuntimeEnvironment.getApplication()).withUser(bobUser)
                    .withFirstNewMessageId(firstNewMessageId).getIntent(); }
        }));
        final ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Read before shown is overwritten: only a test's first open waits below for Bob's
        // SessionCreatedUpdate, and later opens reuse that session.
        boolean first = shown == null;
        shown = controller;
        // The list turns visible once the history has loaded.
        await("history shown", new Callable<Boolean>() {
            @Override public Boolean call() { return controller.get().findViewById(R.id.list).getVisibility() == View.VISIBLE; }
        });
        if (first) bob.next(SessionCreatedUpdate.class);
        return controller.get();
    }

    private Chat chat() {
        // Looked up afresh on each call, so polls such as the one on destructionTimeout see the
        // chat's current fields.
        return core.getOtrStatusManager().findOrCreateChat(bobUser.id);
    }

    private static void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_field)).setText(text);
        // The text is set first so the send button sends it.
        activity.findViewById(R.id.send_button).performClick();
    }

    /** The time label of the row of the list's last message, laid out as on a screen. */
    private static TextView lastRowLabel(ChatActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Measuring at exactly 480 by 4000 and laying out makes the ListView create its row views,
        // which the loop below then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The last row that has a time label wins, so this is the newest message's label; it stays
        // null when no row shows one.
        TextView label = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.time_label);
            if (row != null) label = (TextView) row;
        }
        return label;
    }

    @Test
    public void showsTheOtherSidesTyping() throws Exception {
        final ChatActivity activity = open();
        // Typing goes out on the chat's key, which is the key the server uses for this
        // conversation.
        bob.api.sendTyping(chat().key);
        await("typing shown", new Callable<Boolean>() {
            @Override public Boolean call() {
                CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
                return subtitle != null && subtitle.toString().startsWith("typing");
            }
        });
    }

    @Test
    public void showsTheContactsReadReceipt() throws Exception {
        final ChatActivity activity = open();
        send(activity, "are you there?");
        // Bob's device waits for the message; its id is what Bob then marks as read.
        IncomingMessageUpdate received = bob.next(IncomingMessageUpdate.class);
        bob.api.sendMessagesRead(Collections.singletonList(received.getMessageId()));
        // Read: two checks in the read colour.
        await("read shown", new Callable<Boolean>() {
            @Override public Boolean call() {
                TextView label = lastRowLabel(activity);
                // Besides the doubled mark, the label must carry exactly two colour spans before
                // the receipt counts as shown.
                if (label == null || !label.getText().toString().contains("\u2714\u2714")) return false;
                Spanned text = (Spanned) label.getText();
                return text.getSpans(0, text.length(), ForegroundColorSpan.class).length == 2;
            }
        });
    }

    @Test
    public void setsASelfDestructTimerThatTheNextMessageCarries() throws Exception {
        final ChatActivity activity = open();
        activity.findViewById(R.id.destruction_timer_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Picks the second timer choice; the confirm button below then applies it.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TextView timer = (TextView) activity.findViewById(R.id.destruction_timer_button).findViewById(R.id.label);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The second choice shows up as a stored timeout of 5 on the chat, polled because it is
        // saved asynchronously.
        await("timeout stored", new Callable<Boolean>() {
            @Override public Boolean call() { return chat().destructionTimeout == 5; }
        });

        send(activity, "burn after reading");
        await("message stored with the timer", new Callable<Boolean>() {
            @Override public Boolean call() {
                // The newest stored message must be this text and carry the same timeout of 5.
                com.sellerio.lib.data.model.Message sent = core.getMessageStore().getLatestMessage(chat().id);
                return sent.getContent() instanceof TextPayload && sent.destructionTimeout == 5;
            }
        });
    }

    /** Taps the row of the last message, which opens its context menu, and picks the item with that title. */
    private static void pickFromMenu(ChatActivity activity, String title) {
        // Called only to lay out the list so that its rows exist.
        lastRowLabel(activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        View row = null;
        // The last row with a swipe view wins, which is the newest message's row; a click on it
        // opens the context menu dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.swipe) != null) row = list.getChildAt(i).findViewById(R.id.swipe);
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by the adapter item's string form, and the position also serves as
            // the click's id; an unmatched title ends in an AssertionError.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void copiesRetriesAndDeletesAMessageFromItsContextMenu() throws Exception {
        final ChatActivity activity = open();
        // The server refuses the chat's members for a while: the message fails and shows its retry icon.
        java.lang.reflect.Field field = server.getState().getClass().getDeclaredField("chats");
        field.setAccessible(true);
        Object serverChat = ((java.util.Map<?, ?>) field.get(server.getState())).get(chat().key);
        field = serverChat.getClass().getDeclaredField("members");
        field.setAccessible(true);
        java.util.List<Object> members = (java.util.List<Object>) field.get(serverChat);
        // A copy is taken before clearing, because clear empties the live list itself.
        java.util.List<Object> memberList = new java.util.ArrayList<>(members);
        // The members list is changed only while holding the server state's lock, the same lock
        // other tests hold to hold the server back.
        synchronized (server.getState()) {
            members.clear();
        }
        send(activity, "second try");
        await("failure shown", new Callable<Boolean>() {
            @Override public Boolean call() {
                TextView label = lastRowLabel(activity);
                // The failure mark in the time label means the send was refused.
                return label != null && label.getText().toString().contains("\u2718");
            }
        });
        synchronized (server.getState()) {
            // Members are restored before the retry, so the retried message goes through and
            // reaches Bob.
            members.addAll(memberList);
        }
        pickFromMenu(activity, activity.getString(R.string.sf__chat_message_menu_retry));
        // Bob gets the retried message; its id is compared later with the delete's id.
        IncomingMessageUpdate received = bob.next(IncomingMessageUpdate.class);
        assertEquals("second try", ((TextPayload) ((MessagePacket) bob.read(received)).getContent()).getText());

        pickFromMenu(activity, activity.getString(R.string.sf__chat_message_menu_copy_text));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("second try", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleted here and, with the box ticked, on Bob's device.
        await("sent", new Callable<Boolean>() {
            // Waits for the sent mark, so the delete below is for a message that has gone out.
            @Override public Boolean call() { return lastRowLabel(activity).getText().toString().contains("\u2714"); }
        });
        pickFromMenu(activity, activity.getString(R.string.sf__chat_message_menu_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeleteMessagePacket delete = (DeleteMessagePacket) bob.read(bob.next(IncomingMessageUpdate.class));
        // The delete names the same message id that Bob received.
        assertEquals(received.getMessageId(), delete.getId());
        // Polled until no row shows a time label, which means the message's row is gone.
        await("row removed", new Callable<Boolean>() {
            @Override public Boolean call() { return lastRowLabel(activity) == null; }
        });
    }

    /** The visible texts of the list's rows, top to bottom, laid out as on a screen. */
    private static java.util.List<String> visibleTexts(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collectTexts(list.getChildAt(i), texts);
        return texts;
    }

    /**
     * Walks the view tree depth-first in child order, skipping invisible subtrees and time labels,
     * so only visible texts remain, in order from top to bottom.
     */
    private static void collectTexts(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getId() != R.id.time_label) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void historyPagesInAsItScrollsWithDateAndNewMessageDelimiters() throws Exception {
        open();
        // The first screen is closed so the history added below loads when the chat is opened
        // again.
        shown.pause().stop().destroy();
        // A long history with Bob, then a message of his that is new.
        final Chat chat = chat();
        result(bolts.Task.callInBackground(new Callable<Void>() {
            @Override public Void call() throws Exception {
                // Seventy history messages from Bob are built with the flag set to true; the 2 ms
                // sleep spaces their creation apart.
                for (int i = 0; i < 70; i++) {
                    new MessageBuilder(chat.id, new TextPayload("old " + i)).setDirectionById(bobUser.id, true).build();
                    Thread.sleep(2);
                }
                return null;
            }
        }));
        // Built with the flag set to false, unlike the history; its id is passed to open as the
        // chat's first new message.
        final com.sellerio.lib.data.model.Message news = result(bolts.Task.callInBackground(new Callable<com.sellerio.lib.data.model.Message>() {
            @Override public com.sellerio.lib.data.model.Message call() {
                return new MessageBuilder(chat.id, new TextPayload("news")).setDirectionById(bobUser.id, false).build();
            }
        }));

        // The chat opens on its newest page, the new message below its delimiter.
        ChatActivity activity = open(news.id);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Fewer than 70 rows in the adapter means only the newest page of the 71 messages has been
        // loaded.
        assertTrue(list.getAdapter().getCount() < 70);
        java.util.List<String> texts = visibleTexts(list);
        // The delimiter's text must sit directly above the new message's text.
        assertEquals("New messages", texts.get(texts.indexOf("news") - 1));

        // Scrolled to the top, the older pages come in, the oldest message under its date.
        await("older pages", new Callable<Boolean>() {
            @Override public Boolean call() {
                // Each round scrolls back to the top; the first layout lets the list load the next
                // page, and the second reads the rows after that.
                list.setSelection(0);
                visibleTexts(list);
                return visibleTexts(list).contains("old 0");
            }
        });
        texts = visibleTexts(list);
        // Every message was made today, so the oldest one's date delimiter at the very top shows
        // today's date.
        assertEquals(com.sellerio.lib.util.DateFormats.formatDateOnly(org.joda.time.DateTime.now()), texts.get(0));
    }

    /** The next verification step that the app sent to Bob's device. */
    private HandshakePacket step() throws Exception {
        Packet packet;
        // Skips any packet that is not a handshake, waiting for Bob's next update each time.
        do packet = bob.read(bob.next(IncomingMessageUpdate.class)); while (!(packet instanceof HandshakePacket));
        return (HandshakePacket) packet;
    }

    /** Starts the verification on its start panel; Bob's device is asked, and the shared numbers are returned. */
    private String request(ContactVerificationActivity screen) throws Exception {
        screen.findViewById(R.id.send_request_button).performClick();
        assertEquals(HandshakePacket.REQUEST, step().getStep());
        // The shown numbers are turned into the colon-joined form that HandshakePacket.answer
        // takes, so "3 7" becomes "3:7".
        return ((TextView) screen.findViewById(R.id.selected_values)).getText().toString().replace(' ', ':');
    }

    /**
     * Builds an await condition that holds once the panel with that id is visible.
     */
    private static Callable<Boolean> shown(final ContactVerificationActivity screen, final int panel) {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return screen.findViewById(panel).getVisibility() == View.VISIBLE; }
        };
    }

    @Test
    public void verifiesTheContactByTheNumbersTheyTypeAndAWrongAnswerFails() throws Exception {
        final ChatActivity activity = open();
        final Chat chat = chat();
        final Peer peer = core.getPeerRegistry().getPeer(chat.id);
        // The lock button is used only once the secure session has set the identity to unverified.
        await("secure session", new Callable<Boolean>() {
            @Override public Boolean call() { return peer.getIdentityStatus() == IdentityStatus.IDENTITY_UNVERIFIED; }
        });
        activity.getSupportActionBar().getCustomView().findViewById(R.id.lock_button).performClick();
        ContactVerificationActivity screen = UiSteps.next(activity, ContactVerificationActivity.class).get();

        // Bob types other numbers than he was told: the check fails, and his device is told so.
        request(screen);
        // "1:2" stands for numbers other than the ones shown, sent together with Bob's key id.
        bob.send(chat.key, HandshakePacket.answer("1:2", "" + bob.keyId));
        await("failed", shown(screen, R.id.verification_failed_by_remote_view));
        // After the failure, the app sends Bob's device a handshake step with the value "failed".
        assertEquals("failed", step().getValue());

        // A retry draws new numbers; Bob types them and the contact is verified on both sides.
        screen.findViewById(R.id.retry_button).performClick();
        // This time the answer echoes the freshly drawn numbers, so the check succeeds.
        bob.send(chat.key, HandshakePacket.answer(request(screen), "" + bob.keyId));
        await("verified", shown(screen, R.id.verification_succeed_view));
        assertEquals("verified", step().getValue());
        assertEquals(IdentityStatus.IDENTITY_VERIFIED, peer.getIdentityStatus());
        // The chat keeps a record of each outcome.
        final ListView list = (ListView) activity.findViewById(R.id.list);
        await("outcome recorded", new Callable<Boolean>() {
            @Override public Boolean call() { return visibleTexts(list).contains("Identity verified"); }
        });
        assertTrue(visibleTexts(list).contains("Identity verification failed"));
    }

    /** The new-message count on the row of Bob's chat in the chat list, or null when none shows. */
    private static String newCount(View chats) {
        // When Bob's chat has no row, the count is null.
        View row = UiSteps.row(chats, "bob");
        TextView count = row == null ? null : (TextView) row.findViewById(R.id.unread_count_label);
        // isShown also requires every ancestor to be visible, so a count hidden anywhere up the
        // tree counts as none.
        return count != null && count.isShown() ? count.getText().toString() : null;
    }

    @Test
    public void aMessageComingInCountsAsNewOnTheChatListAndOpensUnderTheDelimiter() throws Exception {
        // Bob's message comes in while the chat list, which has his chat since its secure session began, is shown: his
        // chat counts it as new.
        open();
        // The chat screen is closed so the message arrives while the chat list is in front.
        shown.pause().stop().destroy();
        ActivityController<FavoritesActivity> chatList = UiSteps.start();
        final FavoritesActivity favorites = chatList.get();
        final View chats = favorites.findViewById(android.R.id.list);
        UiSteps.shown(chats, "bob");
        result(bolts.Task.callInBackground(new Callable<com.sellerio.lib.data.model.Message>() {
            @Override public com.sellerio.lib.data.model.Message call() {
                // Built with the flag set to false, like the new message in the paging test; the
                // chat list should count it.
                return new MessageBuilder(chat().id, new TextPayload("news")).setDirectionById(bobUser.id, false).build();
            }
        }));
        await("counted as new", new Callable<Boolean>() {
            @Override public Boolean call() { return "1".equals(newCount(chats)); }
        });

        // A tap opens the chat, the message under the new-messages delimiter; read there, it no longer counts.
        UiSteps.row(chats, "bob").performClick();
        // Stored in shown so that signOut destroys the chat opened from the list; the chat list
        // itself is torn down at the end of the test.
        shown = UiSteps.next(favorites, ChatActivity.class);
        final ListView list = (ListView) shown.get().findViewById(R.id.list);
        await("history shown", new Callable<Boolean>() {
            @Override public Boolean call() { return list.getVisibility() == View.VISIBLE; }
        });
        java.util.List<String> texts = visibleTexts(list);
        assertEquals("New messages", texts.get(texts.indexOf("news") - 1));
        // Opening the chat reads the message, so the count on the chat list goes away.
        await("read", new Callable<Boolean>() {
            @Override public Boolean call() { return newCount(chats) == null; }
        });
        // The chat list is torn down here because signOut only handles the controller kept in
        // shown.
        chatList.pause().stop().destroy();
    }
}
