/*
 * Wraps an AppCompatSpinner in HistoryDurationSpinner under Robolectric and checks both
 * directions. A duration set in code selects the matching entry without reaching the listener. A
 * selection made on the view reaches the listener as milliseconds.
 */
package com.sellerio.lib.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryDurationSpinnerTest {
  @Test
  public void showsTheLinkedEntriesAndReportsTheUsersChoice() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
    AppCompatSpinner view = new AppCompatSpinner(activity);
    activity.setContentView(view);
    HistoryDurationSpinner spinner = new HistoryDurationSpinner(view);
    // A one-element array lets the lambda store the reported value; -1 marks that nothing has been
    // reported yet.
    final long[] chosen = {-1};
    spinner.setListener(millis -> chosen[0] = millis);
    // Runs the queued main-looper work first, so any events from setting up the view are already
    // delivered before the checks.
    ShadowLooper.idleMainLooper();

    spinner.setDuration(DateUtils.WEEK_IN_MILLIS);
    assertEquals("1 week", spinner.getView().getSelectedItem().toString());
    assertEquals(-1, chosen[0]);

    // Position 5 is expected to report 0 ms. The selection is delivered through the looper, hence
    // the idle before reading the value.
    spinner.getView().setSelection(5);
    ShadowLooper.idleMainLooper();
    assertEquals(0L, chosen[0]);
  }
}
