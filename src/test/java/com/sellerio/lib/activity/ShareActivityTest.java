package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.launch;
import static com.sellerio.lib.TestScreens.result;
import static com.sellerio.lib.activity.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.sdk.backend.websocket.WebSocketApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Text and an image shared from another app into a chat picked on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	/** Shares into Bob's chat picked on the share screen's contacts tab; returns the chat screen it opens. */
	private static Intent share(Intent send, boolean rotate) throws Exception {
		ShareActivity share = pickBob(send, rotate);
		assertTrue(share.isFinishing());
		return started(share, ChatActivity.class);
	}

	/** Picks Bob on the share screen's contacts tab; returns the share screen. */
	private static ShareActivity pickBob(Intent send, boolean rotate) throws Exception {
		ActivityController<ShareActivity> screen = launch(ShareActivity.class, send);
		((ViewPager) screen.get().findViewById(R.id.view_pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		if (rotate) {
			screen.recreate();
		}
		ShareActivity share = screen.get();
		tap(content(share), "bob");
		return share;
	}

	@Test
	public void sharesTextAndAnImageIntoAChat() throws Exception {
		final CoreManager core = signIn(server.getUrl(), "alice", "bob");
		WebSocketApi bob = device(server.getUrl(), "bob");
		contactsScreen();
		result(core.getContactManager().addContact("bob@chat.example", 5000L));

		Intent text = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		// The chat opens with the text, which it keeps as its last message.
		launch(ChatActivity.class, share(text, true));
		final Callable<Message> last = new Callable<Message>() {
			@Override public Message call() {
				long bobId = core.getUserDao().findByJid("bob@chat.example").id;
				return core.getMessageStore().getLatestMessage(core.getChatDao().findByUserId(bobId).id);
			}
		};
		await("text shared", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				Message message = result(bolts.Task.callInBackground(last));
				return message != null && message.getContent() instanceof TextPayload;
			}
		});
		assertEquals("look at this", ((TextPayload) result(bolts.Task.callInBackground(last)).getContent()).getText());

		// An image is handed to the chat as a picture of its size.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent image = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		Intent chat = share(image, false);
		ArrayList<MediaAttachment> pictures = chat.getParcelableArrayListExtra("messages_data");
		assertEquals(40, pictures.get(0).width);
		// The chat sends it as a picture, its upload progress shown in its row.
		launch(ChatActivity.class, chat);
		await("image shared", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				Message message = result(bolts.Task.callInBackground(last));
				return message != null && message.getContent() instanceof MediaAttachment;
			}
		});

		// A multiple-file share that names no files keeps the share screen open and opens no chat.
		ShareActivity none = pickBob(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setType("image/*"), false);
		assertFalse(none.isFinishing());
		assertNull(shadowOf(none).peekNextStartedActivity());
		bob.logout();
	}
}
