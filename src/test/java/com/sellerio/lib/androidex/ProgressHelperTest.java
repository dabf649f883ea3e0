/*
 * Tests ProgressHelper: a task prepared with a result event shows a progress dialog, and its
 * result reaches the object passed to begin only while the activity is resumed. The first test
 * completes the task while paused and checks the result is held until resume. The second checks
 * that a helper made for a recreated activity shows its dialog only once.
 */
package com.sellerio.lib.androidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import bolts.TaskCompletionSource;

import com.sellerio.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressHelperTest {
  /**
   * Result event type; hasTask looks prepared tasks up by this class.
   */
  public static class Saved extends TaskResult<String> {
  }

  public static class Screen {
    Saved delivered;

    @Subscribe
    public void onEvent(Saved result) {
      delivered = result;
    }
  }

  @Test
  public void showsTheDialogAndHoldsTheResultUntilTheScreenResumes() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    ProgressHelper helper = new ProgressHelper(controller.get());
    // Runs whatever the helper posted on creation before it is used.
    ShadowLooper.idleMainLooper();
    Screen screen = new Screen();
    helper.begin(screen);
    TaskCompletionSource<String> save = new TaskCompletionSource<>();

    helper.prepare(save.getTask(), new Saved()).setMessage("Saving").execute();
    ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
    assertTrue(dialog.isShowing());

    // Pausing before the result arrives makes the helper hold it: nothing is delivered and the
    // task stays tracked.
    controller.pause();
    save.setResult("done");
    ShadowLooper.idleMainLooper();
    assertNull(screen.delivered);
    assertTrue(helper.hasTask(Saved.class));

    // Resuming delivers the held result, dismisses the dialog and forgets the task.
    controller.resume();
    ShadowLooper.idleMainLooper();
    assertEquals("done", screen.delivered.getResult());
    assertFalse(dialog.isShowing());
    assertFalse(helper.hasTask(Saved.class));
  }

  @Test
  public void aRecreatedScreenShowsItsDialogOnlyOnItself() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    new ProgressHelper(controller.get());
    ShadowLooper.idleMainLooper();
    controller.recreate();
    ProgressHelper helper = new ProgressHelper(controller.get());

    helper.prepare(new TaskCompletionSource<String>().getTask(), new Saved()).setMessage("Saving").execute();
    // One shown dialog means the helper of the activity before recreation did not show one as
    // well.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }
}
