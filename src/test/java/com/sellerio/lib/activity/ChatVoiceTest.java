package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.findText;
import static com.sellerio.lib.TestScreens.result;
import static com.sellerio.lib.TestApp.freshBus;
import static com.sellerio.lib.activity.UiSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.activity.chat.audio.AudioPlayer;
import com.sellerio.lib.activity.chat.ui.AudioContentViewHolder.PlayPauseButton;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FileDownloadService;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A voice message on the chat screen: recorded while the audio button is held, sent encrypted through
 * the storage to the contact's device, and played from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	@After
	public void resetBus() throws Exception {
		freshBus();
	}

	/** The play controls of the list's voice rows, laid out as on a screen. */
	private static List<PlayPauseButton> playControls(ListView list) {
		findText(list, "");
		List<PlayPauseButton> controls = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.play_pause_button);
			if (button != null) controls.add((PlayPauseButton) button);
		}
		return controls;
	}

	@Test
	public void recordsSendsAndPlaysAVoiceMessage() throws Exception {
		final CoreManager core = signIn(server.getUrl(), "erin", "fred");
		PeerDevice fred = new PeerDevice("fred@chat.example", "secret");
		ContactsActivity contacts = contactsScreen().get();
		result(core.getContactManager().addContact("fred@chat.example", 0L));
		tap(content(contacts), "fred");
		final ChatActivity chat = next(contacts, ChatActivity.class).get();
		fred.next(SessionCreatedUpdate.class);

		// A press first asks for the microphone; once it is granted, the button held until the panel counts two
		// seconds records (the microphone's bytes land in the recorder's file).
		View audio = chat.findViewById(R.id.audio_button);
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		File recordings = core.getCache().subDir("audio").getRoot();
		File recorded = recordings.listFiles()[0];
		FileUtils.writeByteArrayToFile(recorded, "a voice note".getBytes());
		// (The panel counts wall-clock seconds at each simulated one, so a busy machine may skip "00:02".)
		final TextView held = (TextView) chat.findViewById(R.id.time_label);
		ChatConversationTest.await("held", () -> held.isShown() && held.getText().toString().compareTo("00:02") >= 0);
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, 10, 0));

		// The chat shows the voice row, and Fred's device gets a voice message whose file, fetched from the storage and
		// decrypted, is the recording.
		final ListView list = (ListView) chat.findViewById(R.id.list);
		await("sent voice shown", () -> playControls(list).size() == 1);
		final DocumentAttachment voice = (DocumentAttachment) ((MessagePacket) fred.read(fred.next(IncomingMessageUpdate.class))).getContent();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (InputStream in = new URL(voice.url.toString()).openStream()) {
			AesStreams.decryptTo(in, received, AesStreams.keyFromHex(voice.encryptionKey), null);
		}
		assertArrayEquals("a voice note".getBytes(), received.toByteArray());

		// The voice message Fred gets is named as the recording; a second note is recorded into a file of its own (both
		// named with the format's suffix), and a short press drops it.
		assertEquals(recorded.getName(), voice.fileName);
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		File[] files = recordings.listFiles();
		assertEquals(2, files.length);
		assertTrue(files[0].getName().endsWith(".m4a") && files[1].getName().endsWith(".m4a"));
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));

		// Fred's voice message, stored as his, is fetched from the storage when its control is tapped, and plays
		// (a three-second clip): pause while it plays, then play and its length.
		result(bolts.Task.callInBackground(() -> {
			long fredId = core.getUserDao().findByJid("fred@chat.example").id;
			return new MessageBuilder(core.getOtrStatusManager().findOrCreateChat(fredId).id, voice).setDirectionById(fredId, true).build();
		}));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		await("received voice shown", () -> playControls(list).size() == 2);
		assertEquals(PlayPauseButton.State.DOWNLOAD, playControls(list).get(1).getState());
		playControls(list).get(1).performClick();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(FileDownloadService.class, download).create().get().onStartCommand(download, 0, 1);
		await("playing", () -> playControls(list).get(1).getState() == PlayPauseButton.State.PAUSE);
		ChatConversationTest.await("played", () -> playControls(list).get(1).getState() == PlayPauseButton.State.PLAY && findText(list, "00:03") != null);
		fred.api.logout();
	}

	@Test
	public void aVoiceNotePausedWhileItLoadsResumesFromWhereItWasAskedToPlay() throws Exception {
		// A three-second note asked to play from its middle is paused before it has loaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		AudioPlayer player = CoreManager.getInstance().getAudioPlayer();
		player.play(mp -> mp.setDataSource("file:///note.m4a"), "note", 0.5f);
		player.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		player.resume();
		assertEquals(0.5f, player.getProgress(), 0.01f);
		player.stop();
	}
}
