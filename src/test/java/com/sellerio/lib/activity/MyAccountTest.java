/*
 * Tests the My Account screen against a test server. Each change is made in the app, then read
 * back through a second backend connection that signs in under a different device id, so the value
 * is checked as stored on the server. The display-name test checks that a blank name is refused
 * before a real one is saved. The avatar test runs the editor three times, once each for a
 * coloured text avatar, an uploaded photo and a reset. It compares the app's session user with
 * what the other device reads after each round.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.avatar.AvatarModel;
import com.sellerio.lib.avatar.UriAvatar;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.backend.AvatarData;
import com.sellerio.sdk.backend.websocket.WebSocketApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** My Account: the display name and the avatar editor, as the user's other device sees them . */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	@After
	public void resetBus() throws Exception {
		// Runs after every test, so the app bus starts fresh for the next one.
		TestApp.freshBus();
	}

	/** The user's other device (a device id of its own), signed in to the backend. */
	private static WebSocketApi otherDevice(String user) throws Exception {
		android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// The second device id makes UiSteps.device sign in as a separate device of the same user.
		Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "fedcba9876543210");
		try {
			return UiSteps.device(server.getUrl(), user);
		} finally {
			// The finally block restores the app's device id even when sign-in throws, so later
			// app code keeps seeing its own id.
			Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "0123456789abcdef");
		}
	}

	private static MyAccountActivity myAccount() throws Exception {
		// My Account is reached as a user would reach it: the favorites screen starts, its profile
		// menu item is clicked, and the activity it starts next is returned.
		FavoritesActivity favorites = UiSteps.start().get();
		assertTrue(shadowOf(favorites).clickMenuItem(R.id.sf__menu_action_profile));
		return UiSteps.next(favorites, MyAccountActivity.class).get();
	}

	@Test
	public void displayNameChangedAndSeenOnOtherDevice() throws Exception {
		final CoreManager core = UiSteps.signIn(server.getUrl(), "carol");
		MyAccountActivity account = myAccount();
		EditText name = (EditText) account.findViewById(R.id.name);
		// A whitespace-only name must be refused as blank.
		name.setText("   ");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Idling the looper runs the work posted by the editor action before the error is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(UiSteps.text(R.string.sf__field_cannot_be_blank), String.valueOf(name.getError()));
		// The session user keeps the original name, so nothing was saved.
		assertEquals("carol", core.requireSession().getUser().name);

		name.setText("Carol Smith");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The save-complete toast is the signal that the new name was sent.
		await("name saved", new Callable<Boolean>() {
			@Override public Boolean call() { return UiSteps.text(R.string.sf__my_account_save_complete).equals(ShadowToast.getTextOfLatestToast()); }
		});
		WebSocketApi otherDevice = otherDevice("carol");
		// Reading through the other device proves the name reached the server and is not only held
		// locally.
		assertEquals("Carol Smith", otherDevice.getUserInfo().getName());
	}

	/** Opens the avatar editor from My Account, lets the step edit, and goes back up, which saves. */
	private static AvatarData editAvatar(Step step) throws Exception {
		// The editor opens from the action button. Pressing home saves, and the test waits until
		// the editor finishes with RESULT_OK. The returned avatar is read by another device signed
		// in under the avatar test's user name, so this helper fits only that test.
		MyAccountActivity account = myAccount();
		account.findViewById(R.id.action_button).performClick();
		final ActivityController<AvatarEditorActivity> editor = UiSteps.next(account, AvatarEditorActivity.class);
		step.edit(editor.get());
		shadowOf(editor.get()).clickMenuItem(android.R.id.home);
		await("avatar saved", new Callable<Boolean>() {
			@Override public Boolean call() { return editor.get().isFinishing(); }
		});
		assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
		return otherDevice("dave").getUserInfo().getAvatar();
	}

	/**
	 * One editing action performed on the open editor before it is closed. It may throw, so a step
	 * can write files.
	 */
	private interface Step {
		void edit(AvatarEditorActivity editor) throws Exception;
	}

	@Test
	public void avatarAsColouredTextAsPhotoAndReset() throws Exception {
		final CoreManager core = UiSteps.signIn(server.getUrl(), "dave");
		AvatarData text = editAvatar(new Step() {
			@Override public void edit(AvatarEditorActivity editor) {
				((EditText) editor.findViewById(R.id.name)).setText("DV");
				((ViewGroup) editor.findViewById(R.id.color_palette)).getChildAt(2).performClick();
			}
		});
		// After the text round, the local avatar is a model whose name and colour must match the
		// server's data.
		AvatarModel model = (AvatarModel) core.requireSession().getUser().getAvatar();
		assertEquals("DV", model.name);
		assertEquals("DV", text.getText());
		// Boxing the model's colour turns this into an object comparison with the server's value.
		assertEquals(Integer.valueOf(model.color), text.getColor());

		AvatarData photo = editAvatar(new Step() {
			@Override public void edit(AvatarEditorActivity editor) throws Exception {
				editor.findViewById(R.id.upload_button).performClick();
				// The upload button must start a GET_CONTENT pick for a result.
				Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				File picture = new File(editor.getCacheDir(), "me.jpg");
				try (FileOutputStream out = new FileOutputStream(picture)) {
					android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
				}
				// The test answers the pick with a file URI for an 8×8 JPEG it wrote into the
				// cache.
				shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
				final AvatarEditorActivity shown = editor;
				// The test waits until the name field is disabled after handing over the photo.
				await("photo uploaded", new Callable<Boolean>() {
					@Override public Boolean call() { return !shown.findViewById(R.id.name).isEnabled(); }
				});
			}
		});
		// A photo avatar appears locally as a UriAvatar, and on the server as data with an image
		// URL.
		assertTrue(core.requireSession().getUser().getAvatar() instanceof UriAvatar);
		assertNotNull(photo.getImageUrl());

		AvatarData reset = editAvatar(new Step() {
			@Override public void edit(AvatarEditorActivity editor) {
				editor.findViewById(R.id.reset_button).performClick();
				// Reset asks for confirmation. Once it is confirmed, both the local avatar and the
				// server's avatar are null.
				UiSteps.confirm();
			}
		});
		assertNull(core.requireSession().getUser().getAvatar());
		assertNull(reset);
	}
}
