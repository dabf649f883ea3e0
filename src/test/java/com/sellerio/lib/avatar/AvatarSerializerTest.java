/*
 * Round-trips both avatar kinds through AvatarSerializer's JSON: initials with a color, and an
 * image uri.
 */
package com.sellerio.lib.avatar;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarSerializerTest {
  @Test
  public void storedAvatarsReadBackAsTheSameInitialsOrImage() {
    AvatarModel initials = new AvatarModel("JS", Color.rgb(0x12, 0x34, 0x56));
    String json = AvatarSerializer.toJson(initials);
    // The color's three channels 0x12, 0x34, 0x56 are written as "#123456".
    assertEquals("{\"type\":\"text\",\"text\":\"JS\",\"color\":\"#123456\"}", json);
    // Reading back must give an AvatarModel equal to the one written.
    assertEquals(initials, AvatarSerializer.fromJson(json));

    Uri url = Uri.parse("https://files.example/avatars/js.jpg");
    UriAvatar image = (UriAvatar) AvatarSerializer.fromJson(AvatarSerializer.toJson(new UriAvatar(url)));
    assertEquals(url, image.uri);
  }
}
