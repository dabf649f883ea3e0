/*
 * Drives the chat screen under Robolectric on a TestApp, which gives each test's Application a
 * fresh event bus, against the class's server. Each test signs a user in, then opens ChatActivity
 * from an intent built in a background task and waits, with the main looper running, until the
 * message list is visible. Other users connect as separate WebSocketApi devices, so sending,
 * presence and contact updates pass through the server. Helpers read the screen back: the avatar
 * badge's drawable for presence, and the masked text views of the laid-out rows for the history.
 * Each test logs its devices out and signs out at its end.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.avatar.OnlineStatusView;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.ui.MaskedTextView;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.backend.websocket.WebSocketApi;
import com.sellerio.sdk.crypto.CryptoManagerImpl;
import com.sellerio.lib.TestAccounts;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * The chat screen, opened for a contact as the contact list does, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatActivityTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    /** Opens the chat with the user as the contact list does, and waits for its history. */
    private ActivityController<ChatActivity> open(final User user) throws Exception {
        // The builder runs inside a background task; result idles the main looper while waiting
        // and throws the task's error, if any.
        Intent intent = result(bolts.Task.callInBackground(new Callable<Intent>() {
            @Override public Intent call() { return new ChatActivity.ChatIntentBuilder(RuntimeEnvironment.getApplication()).withUser(user).getIntent(); }
        }));
        // setup runs the activity through create, start, resume and visible; the history counts as
        // shown once the list is VISIBLE, checked between looper idles.
        final ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        await("history shown", new Callable<Boolean>() {
            @Override public Boolean call() { return controller.get().findViewById(R.id.list).getVisibility() == View.VISIBLE; }
        });
        return controller;
    }

    /** Whether the chat's title bar shows its contact online: the avatar's badge in the online colour. */
    private static boolean shownOnline(ChatActivity chat) {
        ViewGroup avatar = (ViewGroup) chat.findViewById(R.id.avatar_view);
        // The first OnlineStatusView child decides, by the resource its background was created
        // from; another drawable, or no badge at all, reads as offline.
        for (int i = 0; i < avatar.getChildCount(); i++) {
            View badge = avatar.getChildAt(i);
            if (badge instanceof OnlineStatusView) {
                return shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.sf__avatar_online_status;
            }
        }
        return false;
    }

    private static User user(final CoreManager core, final String jid) throws Exception {
        // findOrCreate runs in a background task, and result waits for it with the main looper
        // idling.
        return result(bolts.Task.callInBackground(new Callable<User>() {
            @Override public User call() { return core.getUserDao().findOrCreate(jid); }
        }));
    }

    private static List<String> shownTexts(ChatActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Laying out at 480 by 4000 pixels makes the list create rows for as many messages as fit;
        // only those rows' texts are collected, in list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A MaskedTextView's text is taken whole, and its children are not searched; any other
        // group is walked depth-first.
        if (view instanceof MaskedTextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void sendsATextShowsItInTheHistoryAndKeepsTheDraft() throws Exception {
        // A fixed Android ID is set in this test's Application before any registration or sign-in.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestAccounts.register(server.getUrl(), "carol", "secret3");
        TestAccounts.register(server.getUrl(), "dave", "secret4");
        final CoreManager core = CoreManager.getInstance();
        result(core.getSessionManager().signIn("carol@chat.example", "secret3", true));
        // Dave uses a device of his own, so the chat has a member to send to.
        final WebSocketApi daveDevice = new WebSocketApi(RuntimeEnvironment.getApplication(), new CryptoManagerImpl(RuntimeEnvironment.getApplication()),
                server.getUrl().replaceFirst("^http", "ws"), null);
        // Dave's updates are ignored: his device only has to be connected, with keys on the
        // server.
        daveDevice.setListener(new BackendApi.Listener() {
            @Override public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
                    Collection<InfoMessageUpdate> infos) {}
            @Override public void onSessionStateChanged() {}
            @Override public void onDeviceLocked() {}
            @Override public void onAuthorizationFailed() {}
        });
        daveDevice.login("dave@chat.example", "secret4");
        daveDevice.activate();
        // Login and activate start the connection; the test polls for its session between main
        // looper idles.
        await("dave connected", new Callable<Boolean>() {
            @Override public Boolean call() { return daveDevice.getSession() != null; }
        });
        // The KeyStore is built over an AppSettings with no accounts, whose crypto state setter
        // discards its argument; five pending keys are taken from it and uploaded for Dave's
        // device.
        daveDevice.uploadKeys(KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()) {
            @Override public void setCryptoState(byte[] state) {}
        }).takePendingKeys(5), true);
        User dave = result(bolts.Task.callInBackground(new Callable<User>() {
            @Override public User call() { return core.getUserDao().findOrCreate("dave@chat.example"); }
        }));

        ActivityController<ChatActivity> controller = open(dave);
        final ChatActivity chat = controller.get();
        EditText field = (EditText) chat.findViewById(R.id.message_field);
        View send = chat.findViewById(R.id.send_button);

        // A blank message is not sent; a text is stored in the chat and shown in the list.
        field.setText("  ");
        // The blank text goes first. The later check that the history holds exactly one entry,
        // hello Dave without its padding, shows the blank one was not sent and that the spaces
        // were trimmed.
        send.performClick();
        field.setText(" hello Dave ");
        send.performClick();
        await("sent text shown", new Callable<Boolean>() {
            @Override public Boolean call() { return shownTexts(chat).contains("hello Dave"); }
        });
        assertEquals(Collections.singletonList("hello Dave"), shownTexts(chat));

        // Text typed and left is there again when the chat is opened again, below its history.
        field.setText("see you");
        // The first screen is destroyed before a new one is built from a new intent, so the draft
        // can come back only from what the app kept for the chat.
        controller.pause().stop().destroy();
        ActivityController<ChatActivity> again = open(dave);
        final ChatActivity reopened = again.get();
        // The draft is there as soon as the list is visible, but the sent text may reach the rows
        // later, so it is awaited.
        assertEquals("see you", ((EditText) reopened.findViewById(R.id.message_field)).getText().toString());
        await("history shown again", new Callable<Boolean>() {
            @Override public Boolean call() { return shownTexts(reopened).contains("hello Dave"); }
        });
        assertTrue(shownTexts(reopened).contains("hello Dave"));
        again.pause().stop().destroy();
        daveDevice.logout();
        result(core.getSessionManager().signOut(true));
    }

    @Test
    public void theTitleBarBadgeTurnsOnlineWhenTheContactDoes() throws Exception {
        CoreManager core = UiSteps.signIn(server.getUrl(), "erin", "frank");
        WebSocketApi frankDevice = UiSteps.device(server.getUrl(), "frank");
        ActivityController<ChatActivity> screen = open(user(core, "frank@chat.example"));
        final ChatActivity chat = screen.get();
        // Frank is added after the chat is open; the badge must still read offline until his
        // device goes online.
        result(core.getContactManager().addContact("frank@chat.example", 0));
        assertFalse(shownOnline(chat));

        // Going online on Frank's device must reach the open chat's title bar without the chat
        // being reopened.
        frankDevice.setOnline(true);
        await("Frank shown online", new Callable<Boolean>() {
            @Override public Boolean call() { return shownOnline(chat); }
        });
        screen.pause().stop().destroy();
        frankDevice.logout();
        result(core.getSessionManager().signOut(true));
    }

    /** A contact who came online while the user was signed out: the server's contact list tells. */
    @Test
    public void theTitleBarBadgeShowsTheContactListsPresenceAsASessionStarts() throws Exception {
        final CoreManager core = UiSteps.signIn(server.getUrl(), "gina", "hank", "ivy");
        User hank = user(core, "hank@chat.example");
        ActivityController<ChatActivity> first = open(hank);
        result(core.getContactManager().addContact("hank@chat.example", 0));
        first.pause().stop().destroy();
        // Order matters: the chat is closed and Gina is signed out before Hank goes online, and
        // she signs in again only after that.
        result(core.getSessionManager().signOut(true));

        WebSocketApi hankDevice = UiSteps.device(server.getUrl(), "hank");
        hankDevice.setOnline(true);
        result(core.getSessionManager().signIn("gina@chat.example", "secret", true));
        ActivityController<ChatActivity> screen = open(hank);
        final ChatActivity chat = screen.get();
        await("Hank shown online", new Callable<Boolean>() {
            @Override public Boolean call() { return shownOnline(chat); }
        });
        // A contact added while online is online from the start: the server tells it with the contact.
        WebSocketApi ivyDevice = UiSteps.device(server.getUrl(), "ivy");
        ivyDevice.setOnline(true);
        // Ivy's presence is read from the contact manager, not from a chat screen, and polled
        // until it reports online.
        result(core.getContactManager().addContact("ivy@chat.example", 0));
        await("Ivy online", new Callable<Boolean>() {
            @Override public Boolean call() { return core.getContactManager().isOnline("ivy@chat.example"); }
        });
        ivyDevice.logout();
        screen.pause().stop().destroy();
        hankDevice.logout();
        result(core.getSessionManager().signOut(true));
    }
}
