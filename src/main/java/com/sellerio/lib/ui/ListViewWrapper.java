/*
 * Wraps a ListView to capture and restore its scroll position through ListViews, to jump to the
 * last row, and to scroll to a row while polling until that row is on screen.
 */
package com.sellerio.lib.ui;

import android.widget.ListView;

import com.sellerio.lib.util.ListViews;

public class ListViewWrapper extends ViewWrapper<ListView> {
  public ListViewWrapper(ListView view) {
    super(view);
  }

  public ScrollPosition getScrollPosition() {
    return ListViews.captureScrollPosition(view);
  }

  public void restoreScrollPosition(ScrollPosition position) {
    ListViews.restoreScrollPosition(view, position);
  }

  public void scrollToPositionWhenVisible(final int position, final int delayMs, final int startAttempt, final int maxAttempts, final Runnable onVisible) {
    view.setSelection(position);

    int first = view.getFirstVisiblePosition();
    int last = view.getLastVisiblePosition();

    // Stops once the row lies in the visible range or the attempt count passes maxAttempts, and
    // onVisible runs in both cases. Example: startAttempt 0 and maxAttempts 2 give checks at
    // attempts 0, 1, 2 and 3, the last always ending the loop.
    if (startAttempt > maxAttempts || (position >= first && position <= last)) {
      if (onVisible != null) {
        onVisible.run();
      }

      return;
    }

    // Each retry calls setSelection again and rechecks the visible range after delayMs.
    view.postDelayed(new Runnable() {
      @Override
      public void run() {
        scrollToPositionWhenVisible(position, delayMs, startAttempt + 1, maxAttempts, onVisible);
      }
    }, delayMs);
  }

  /**
   * Scrolls to the last item (footer if it exists) in a ListView
   */
  public void scrollToEnd() {
    int numItems = view.getCount();
    // With an empty list lastIndex is -1.
    int lastIndex = numItems - 1;
    view.setSelection(lastIndex);
  }
}
