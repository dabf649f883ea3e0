/*
 * Binds an avatar view to a user through AvatarManager, checks the initials drawn from the name,
 * then posts a profile update on the core event bus and checks the initials change. start and stop
 * bracket the binding.
 */
package com.sellerio.lib.avatar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.ProfileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarManagerTest {
  @Test
  public void showsTheContactsInitialsAndFollowsTheirRename() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    AvatarView view = new AvatarView(activity);
    activity.setContentView(view);
    AvatarManager avatars = new AvatarManager();
    avatars.start();
    User john = new User();
    john.jid = "john@chat.example";
    john.name = "John Smith";

    avatars.bind(view, john, AvatarSize.BASE, false);
    // "John Smith" becomes "JS", the first letters of its two words.
    assertEquals("JS", ((AvatarModel) view.getContent().getAvatar()).name);

    // The update's status text "Ann Lee" is what the next assertion sees turned into "AL".
    CoreManager.getInstance().getEventBus().post(
        new ProfileView.ProfileViewBuilder("john@chat.example").withStatus("Ann Lee").build());
    assertEquals("AL", ((AvatarModel) view.getContent().getAvatar()).name);
    avatars.stop();
  }
}
