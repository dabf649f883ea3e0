/*
 * Unit of work driven by a JobRunner. setCallback starts it, the callback reports whether to retry
 * and after what delay, and cancel stops it.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.util.IntKeyedStore;

public interface Job extends IntKeyedStore {

  <TResult> TResult accept(JobVisitor<TResult> visitor);

  void setCallback(Callback callback);

  void cancel();

  interface Callback {
    void onResult(boolean retry, long delayMillis);
  }
}
