package com.sellerio.lib.activity;

import static com.sellerio.lib.activity.ChatConversationTest.await;
import static com.sellerio.lib.activity.ChatConversationTest.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FileDownloadService;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Attachments on the chat screen: a picture picked from the gallery, a recorded video and a file are sent; received ones
 * show decrypted from the storage and open in the image viewer or a viewer app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatAttachmentsTest {
    @ClassRule
    public static final TestServer server = new TestServer();
    private CoreManager core;
    private PeerDevice peer;
    private User peerUser;

    /** The views with the id in the list's rows, laid out as on a screen. */
    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(ListView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<T> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) views.add((T) view);
        }
        return views;
    }

    /** The last row's view with the id, once that many rows have one and the last one shows (or shows not). */
    private static View last(final ListView list, final int id, final int rows, final boolean shown) throws Exception {
        await(rows + " rows", new Callable<Boolean>() {
            @Override public Boolean call() {
                List<View> views = views(list, id);
                return views.size() == rows && (views.get(rows - 1).getVisibility() == View.VISIBLE) == shown;
            }
        });
        return (View) views(list, id).get(rows - 1);
    }

    /** Signs the user in and opens the chat with the peer as the contact list does; the peer's device takes its session. */
    private ActivityController<ChatActivity> openChat(String user, final String peerName) throws Exception {
        core = UiSteps.signIn(server.getUrl(), user, peerName);
        Robolectric.buildActivity(Activity.class).setup();
        await("connected", new Callable<Boolean>() {
            @Override public Boolean call() { return core.getChatManager().isSessionActive(); }
        });
        peer = new PeerDevice(peerName + "@chat.example", "secret");
        peerUser = result(bolts.Task.callInBackground(new Callable<User>() {
            @Override public User call() { return core.getUserDao().findOrCreate(peerName + "@chat.example"); }
        }));
        Intent intent = result(bolts.Task.callInBackground(new Callable<Intent>() {
            @Override public Intent call() { return new ChatActivity.ChatIntentBuilder(RuntimeEnvironment.getApplication()).withUser(peerUser).getIntent(); }
        }));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        peer.next(SessionCreatedUpdate.class);
        return controller;
    }

    @After
    public void signOut() throws Exception {
        peer.api.logout();
        result(core.getSessionManager().signOut(true));
    }

    /** Picks the attachment menu's source with the id (2 video, 3 gallery, 4 other) and answers the app it starts with the file. */
    private static Intent pick(Activity activity, long id, File file) {
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("choose-attachment");
        ListView sources = (ListView) picker.getView().findViewById(R.id.list);
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (sources.getAdapter().getItemId(i) == id) sources.performItemClick(sources.getAdapter().getView(i, null, sources), i, id);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return started;
    }

    /** Stores the attachment as the peer's message in the chat, as the app does with one it receives. */
    private void receive(final FileAttachment attachment) throws Exception {
        result(bolts.Task.callInBackground(new Callable<Object>() {
            @Override public Object call() {
                return new MessageBuilder(core.getOtrStatusManager().findOrCreateChat(peerUser.id).id, attachment).setDirectionById(peerUser.id, true).build();
            }
        }));
    }

    @Test
    public void sendsAPickedPictureAndOpensAReceivedOne() throws Exception {
        ActivityController<ChatActivity> controller = openChat("carol", "bob");

        // The picker, opened and then kept over a rotation, still hands the gallery's answer to the chat.
        controller.get().findViewById(R.id.add_attachment_button).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        final ChatActivity activity = controller.get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        File file = new File(activity.getCacheDir(), "picture.png");
        FileUtils.writeByteArrayToFile(file, png.toByteArray());
        assertEquals("image/*", pick(activity, 3, file).getType());

        // Bob gets the picture, encrypted in the storage; the same picture comes to the app as Bob's.
        MessagePacket sent = (MessagePacket) peer.read(peer.next(IncomingMessageUpdate.class));
        final MediaAttachment picture = (MediaAttachment) sent.getContent();
        assertEquals(64, picture.width);
        receive(picture);

        // The received picture loads through the storage, decrypted (the 64x48 picture, fitted to the row's box), and a
        // tap opens the viewer.
        final ListView list = (ListView) activity.findViewById(R.id.list);
        await("received picture shown", new Callable<Boolean>() {
            @Override public Boolean call() {
                List<ImageView> images = views(list, R.id.image);
                if (images.size() < 2) return false;
                Drawable drawable = images.get(images.size() - 1).getDrawable();
                return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() * 3 == ((BitmapDrawable) drawable).getBitmap().getHeight() * 4;
            }
        });
        List<ImageView> images = views(list, R.id.image);
        ((ViewGroup) images.get(images.size() - 1).getParent()).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getParcelableExtra("image") instanceof MediaAttachment);
    }

    @Test
    public void sendsAPickedVideoAndFileAndOpensReceivedOnes() throws Exception {
        final ChatActivity activity = openChat("dave", "erin").get();
        // A camera app records a clip whose frame and size the app reads, and a text file is at hand.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Record";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        FileUtils.writeByteArrayToFile(clip, "a video".getBytes());
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addFrame(source, -1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        File notes = new File(activity.getCacheDir(), "notes.txt");
        FileUtils.writeByteArrayToFile(notes, "a document".getBytes());

        // While the storage holds the uploads back, the video's and the file's rows show their upload's progress.
        ListView list = (ListView) activity.findViewById(R.id.list);
        synchronized (server.getState()) {
            activity.findViewById(R.id.add_attachment_button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(activity, 2, clip).getAction());
            last(list, R.id.progress_container, 1, true);
            activity.findViewById(R.id.add_attachment_button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("*/*", pick(activity, 4, notes).getType());
            last(list, R.id.progress_panel, 1, true);
        }

        // Erin gets both; the same video and file come to the app as hers.
        FileAttachment video = null;
        FileAttachment file = null;
        for (int i = 0; i < 2; i++) {
            FileAttachment sent = (FileAttachment) ((MessagePacket) peer.read(peer.next(IncomingMessageUpdate.class))).getContent();
            if (sent instanceof PhotoAttachment) video = sent; else file = sent;
        }
        assertEquals(320, ((PhotoAttachment) video).width);
        assertEquals("notes.txt", file.fileName);
        receive(video);
        receive(file);

        // A tap on each received one downloads it, with its progress shown, and opens the decrypted copy in a viewer app.
        last(list, R.id.icon, 2, true); // the received video's thumbnail, fetched from the storage, is shown
        Pair<Intent, byte[]> opened = open(list, R.id.progress_container);
        assertEquals("video/mp4", opened.first.getType());
        assertArrayEquals("a video".getBytes(), opened.second);
        opened = open(list, R.id.progress_panel);
        assertEquals("text/plain", opened.first.getType());
        assertArrayEquals("a document".getBytes(), opened.second);
    }

    @Test
    public void aPickedPictureThatCannotBeReadShowsAnError() throws Exception {
        final ChatActivity activity = openChat("frank", "gina").get();
        File file = new File(activity.getCacheDir(), "broken.png");
        FileUtils.writeByteArrayToFile(file, new byte[0]);
        // The picture (an empty file) is read on a worker thread; its error shows as a toast, and no message is sent.
        activity.findViewById(R.id.add_attachment_button).performClick();
        ShadowLooper.idleMainLooper();
        pick(activity, 3, file);
        await("error shown", new Callable<Boolean>() {
            @Override public Boolean call() { return activity.getString(R.string.sf__general_error).equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertTrue(views((ListView) activity.findViewById(R.id.list), R.id.image).isEmpty());
    }

    /**
     * Taps the last received attachment (the row with the view of that id); its row shows the download's progress while
     * the storage holds it back. Returns the viewer app's intent and what it reads.
     */
    private static Pair<Intent, byte[]> open(ListView list, int id) throws Exception {
        ((View) last(list, id, 2, false).getParent()).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        synchronized (server.getState()) {
            // The service hands the intent to its worker thread, as on a device.
            Robolectric.buildIntentService(FileDownloadService.class, download).create().get().onStartCommand(download, 0, 1);
            assertEquals("0%", ((TextView) last(list, id, 2, true).findViewById(R.id.percent_label)).getText().toString());
        }
        await("opened", new Callable<Boolean>() {
            @Override public Boolean call() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; }
        });
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        return Pair.create(viewer, IOUtils.toByteArray(list.getContext().getContentResolver().openInputStream(viewer.getData())));
    }
}
