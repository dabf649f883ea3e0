package com.sellerio.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.sellerio.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LicencesTest {

  @Test
  public void opensTheLicenceTextOfALibrary() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutLibraryActivity.class).putExtra("library_id", 2);
    AboutLibraryActivity screen = Robolectric.buildActivity(AboutLibraryActivity.class, intent).setup().get();

    assertEquals("Joda-Time", screen.getSupportActionBar().getTitle().toString());
    try (InputStream in = screen.getAssets().open("licenses/joda-time.txt")) {
      String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      assertEquals(text, ((TextView) screen.findViewById(R.id.license)).getText().toString());
      assertTrue(text.length() > 0);
    }
  }
}
