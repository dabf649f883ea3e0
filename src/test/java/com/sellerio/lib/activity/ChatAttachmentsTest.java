package com.sellerio.lib.activity;

import static com.sellerio.lib.activity.ChatConversationTest.await;
import static com.sellerio.lib.activity.ChatConversationTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;
import com.sellerio.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Pictures on the chat screen: one picked from the gallery is sent, one received shows decrypted from the storage and
 * opens in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatActivityTest.App.class)
public class ChatAttachmentsTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0).begin();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The picture views of the list's rows, laid out as on a screen. */
    private static List<ImageView> pictures(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.image);
            if (image instanceof ImageView) images.add((ImageView) image);
        }
        return images;
    }

    @Test
    public void sendsAPickedPictureAndOpensAReceivedOne() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestAccounts.register(server.getUrl(), "carol", "secret3");
        TestAccounts.register(server.getUrl(), "bob", "secret2");
        final CoreManager core = CoreManager.getInstance();
        result(core.getSessionManager().signIn("carol@chat.example", "secret3", true));
        Robolectric.buildActivity(Activity.class).setup();
        await("connected", new Callable<Boolean>() {
            @Override public Boolean call() { return core.getSocketManager().isSessionActive(); }
        });
        PeerDevice bob = new PeerDevice("bob@chat.example", "secret2");
        final User bobUser = result(bolts.Task.callInBackground(new Callable<User>() {
            @Override public User call() { return core.getAccountStore().findOrCreate("bob@chat.example"); }
        }));
        Intent intent = result(bolts.Task.callInBackground(new Callable<Intent>() {
            @Override public Intent call() { return new ChatActivity.ChatIntentBuilder(RuntimeEnvironment.getApplication()).withUser(bobUser).getIntent2(); }
        }));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        bob.next(SessionCreatedUpdate.class);

        // The picker, opened and then kept over a rotation, still hands the gallery's answer to the chat.
        controller.get().findViewById(R.id.add_attachment_button).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        final ChatActivity activity = controller.get();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("choose-attachment");
        ListView sources = (ListView) picker.getView().findViewById(R.id.list);
        int gallery = -1;
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (sources.getAdapter().getItemId(i) == 3) gallery = i;
        }
        sources.performItemClick(sources.getAdapter().getView(gallery, null, sources), gallery, 3);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        File file = new File(activity.getCacheDir(), "picture.png");
        FileUtils.writeByteArrayToFile(file, png.toByteArray());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Bob gets the picture, encrypted in the storage; the same picture comes to the app as Bob's.
        MessagePacket sent = (MessagePacket) bob.read(bob.next(IncomingMessageUpdate.class));
        final MediaAttachment picture = (MediaAttachment) sent.getContent();
        assertEquals(64, picture.width);
        result(bolts.Task.callInBackground(new Callable<Object>() {
            @Override public Object call() {
                return new MessageBuilder(core.getRoomManager().findOrCreateChat(bobUser.id).id, picture).setDirectionById(bobUser.id, true).build();
            }
        }));

        // The received picture loads through the storage, decrypted (the 64x48 picture, fitted to the row's box), and a
        // tap opens the viewer.
        final ListView list = (ListView) activity.findViewById(R.id.list);
        await("received picture shown", new Callable<Boolean>() {
            @Override public Boolean call() {
                List<ImageView> images = pictures(list);
                if (images.size() < 2) return false;
                Drawable drawable = images.get(images.size() - 1).getDrawable();
                return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() * 3 == ((BitmapDrawable) drawable).getBitmap().getHeight() * 4;
            }
        });
        List<ImageView> images = pictures(list);
        ((ViewGroup) images.get(images.size() - 1).getParent()).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getParcelableExtra("image") instanceof MediaAttachment);
        bob.api.logout();
    }
}
