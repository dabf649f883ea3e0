/*
 * Wraps a spinner filled from the sf__history_duration string array and translates between item
 * positions and the durations in DURATIONS_MS. A user's pick reaches OnDurationChangedListener as
 * a duration; setDuration moves the selection without notifying it.
 */
package com.sellerio.lib.ui;

import android.support.v7.widget.AppCompatSpinner;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;

import com.sellerio.lib.R;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.sdk.utils.Preconditions;

public class HistoryDurationSpinner extends ViewWrapper<AppCompatSpinner> {
  /**
   * Entries are indexed by spinner position, so their order and count must match the
   * sf__history_duration resource array.
   */
  public static final long[] DURATIONS_MS = new long[] {
      DateUtils.DAY_IN_MILLIS,
      DateUtils.DAY_IN_MILLIS * 3,
      DateUtils.WEEK_IN_MILLIS,
      DateUtils.DAY_IN_MILLIS * 30,
      Long.MAX_VALUE, //Forever
      0L, //No History
  };

  private OnDurationChangedListener listener;

  public HistoryDurationSpinner(AppCompatSpinner spinner) {
    super(spinner);

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(spinner.getContext(), R.array.sf__history_duration,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    view.setAdapter(adapter);

    // Attaching the listener in a posted Runnable means any selection callback delivered before
    // the runnable runs reaches no listener.
    view.post(new Runnable() {
      @Override
      public void run() {
        view.setOnItemSelectedListener(itemSelectedListener);
      }
    });
  }

  private final SelectionListener itemSelectedListener = new SelectionListener() {
    @Override
    protected void onUserSelected(int position) {
      if (listener != null) {
        long duration = DURATIONS_MS[position];
        listener.onDurationChanged(duration);
      }
    }
  };

  public void setDuration(long millis) {
    // millis must equal one of the entries exactly; any other value fails the precondition check.
    int position = ArrayUtils.indexOf(DURATIONS_MS, millis);
    Preconditions.checkArgument(position >= 0);

    // Events are ignored around this programmatic change so the listener hears only user choices;
    // false tells setSelection not to animate.
    itemSelectedListener.setIgnoreEvents(true);
    view.setSelection(position, false);
    itemSelectedListener.setIgnoreEvents(false);
  }

  public void setListener(OnDurationChangedListener listener) {
    this.listener = listener;
  }

  public interface OnDurationChangedListener {
    void onDurationChanged(long millis);
  }
}
