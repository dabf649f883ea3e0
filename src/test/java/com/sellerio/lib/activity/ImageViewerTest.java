/*
 * Drives the image viewer end to end against a test server. A generated 40×30 JPEG is encrypted
 * with a fresh key and uploaded with a PUT, then opened in the viewer through a MediaAttachment
 * that carries its URL and hex key. The test polls until the ImageView holds a decoded bitmap,
 * sets the zoom, and taps save. Robolectric's DownloadManager shadow only records the request, so
 * the test plays the download itself: it writes the ciphertext to the requested path, marks it
 * successful and broadcasts completion. It then waits for the app to leave a decrypted copy that
 * matches the original JPEG.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.sdk.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.crypto.SecretKey;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image viewer shows a received (encrypted) picture from the storage, zooms it and saves it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	@ClassRule
	public static final TestServer server = new TestServer();

	@Test
	public void showsZoomsAndSavesReceivedPicture() throws Exception {
		UiSteps.signIn(server.getUrl(), "erin");
		// The picture as a sender leaves it on the storage: encrypted with the message's key.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Its width of 40 is checked again once the viewer shows the decoded picture.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		SecretKey key = CryptoUtils.generateSecretKey();
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The ciphertext stays in memory because it is used twice: uploaded now, and written again
		// later as the downloaded file.
		AesStreams.encryptStreamAndClose(new ByteArrayInputStream(jpeg.toByteArray()), encrypted, key, null);
		String url = server.getUrl() + "/files/picture.jpg";
		HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			out.write(encrypted.toByteArray());
		}
		// Checking the 200 here makes a failed upload stop the test at this point rather than show
		// up later as a viewer that never loads.
		assertEquals(200, put.getResponseCode());

		MediaAttachment picture = new MediaAttachment();
		picture.url = Uri.parse(url);
		picture.fileName = "picture.jpg";
		picture.mimeType = "image/jpeg";
		// The key travels as hex inside the attachment, and the save destination is later expected
		// to carry this same string.
		picture.encryptionKey = CryptoUtils.secretKeyToHexString(key);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class).putExtra("image", picture);
		final ImageViewerActivity viewer = launch(ImageViewerActivity.class, open).get();
		final ImageView image = (ImageView) viewer.findViewById(R.id.image);
		// Runs at most 400 rounds, each advancing the app clock by 100 ms, and stops early once a
		// bitmap drawable is set.
		for (int i = 0; i < 400 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
			// Picasso batches its results after a delay on the app clock.
			org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			// The real sleep gives background threads time to fetch and decrypt, since idling the
			// looper only runs main-thread tasks; 400 rounds add up to at least 10 s of sleep.
			Thread.sleep(25);
		}
		// On failure, the message carries the state of the fragment tagged "loader".
		assertTrue("picture shown " + ((com.sellerio.lib.activity.image.ImageFragment) viewer.getFragmentManager().findFragmentByTag("loader")).getState(), image.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// The viewer's own zoom, as a pinch drives it.
		java.lang.reflect.Field zoomer = ImageViewerActivity.class.getDeclaredField("zoomer");
		// setAccessible lets the test read the viewer's field whatever its access modifier.
		zoomer.setAccessible(true);
		uk.co.senab.photoview.PhotoViewAttacher zoom = (uk.co.senab.photoview.PhotoViewAttacher) zoomer.get(viewer);
		zoom.setScale(2f);
		assertEquals(2f, zoom.getScale(), 0.01f);

		// Storage write permission is granted before the save menu item is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.sf__menu_action_save));
		DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		String saved = Uri.decode(String.valueOf(request.getDestination()));
		// The destination is URI-encoded, so it is decoded before looking for the hex key wrapped
		// as {encrypted{...}}.
		assertTrue(saved, saved.contains("{encrypted{" + picture.encryptionKey + "}}"));

		// The host fetches the object as the storage holds it and reports the download complete.
		final File hidden = new File(request.getDestination().getPath());
		// The test stands in for the download host: it writes the encrypted bytes to exactly the
		// path the request named.
		Files.write(hidden.toPath(), encrypted.toByteArray());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// setPackage keeps the broadcast within the app, and the download id ties it to this one
		// request.
		viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(viewer.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		// The decrypted copy is expected in the same directory, named after the request's title.
		final File visible = new File(hidden.getParentFile(), String.valueOf(request.getTitle()));
		// Saving counts as finished only when the encrypted file is gone and the named copy
		// exists.
		await("saved picture decrypted", () -> !hidden.exists() && visible.exists());
		// A byte-for-byte match with the original JPEG shows that the key carried in the
		// destination decrypted it.
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(visible.toPath()));
	}
}
