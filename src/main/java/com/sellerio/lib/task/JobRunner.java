/*
 * Drives one job through its retries while following connectivity. start registers a network
 * listener and schedules a run, and each run calls setCallback on an executor thread. The job's
 * callback goes to afterDelay, which either waits and reruns for a retry or stops the runner and
 * tells the listener. While offline, a run is deferred through restartPending, and the next online
 * notification schedules it. During a retry wait, coming back online wakes the waiter early.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.network.NetworkMonitor;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.concurrent.ExecutorService;

public class JobRunner {

  public interface RunnerListener {
    void onFinished(JobRunner runner);
  }

  private final Job job;
  private final NetworkMonitor connectivity;
  private final ExecutorService executor;

  private RunnerListener listener;

  private final Object lock = new Object();
  private boolean started = false;
  /**
   * Guarded by lock, while started is changed under the runner's own monitor; the two are separate
   * locks.
   */
  private boolean restartPending = false;

  private final NetworkMonitor.NetworkListener connectivityListener =
      new NetworkMonitor.NetworkListener() {

        @Override
        public void onConnectivityChanged() {
          // Acts only while started; a change to offline does nothing here.
          if (started) {
            synchronized (lock) {
              if (connectivity.isOnline()) {
                if (restartPending) {
                  restartPending = false;
                  scheduleRun();
                } else {
                  // With no deferred run pending, a run may be waiting out a retry delay; notify
                  // wakes it so it retries now.
                  lock.notify();
                }
              }
            }
          }
        }
      };

  JobRunner(Job job, NetworkMonitor connectivity, ExecutorService executor) {
    this.job = Preconditions.checkNotNull(job);
    this.connectivity = Preconditions.checkNotNull(connectivity);
    this.executor = Preconditions.checkNotNull(executor);
  }

  public void setListener(RunnerListener listener) {
    this.listener = listener;
  }

  public Job getJob() {
    return job;
  }

  public synchronized void start() {
    if (!started) {
      started = true;
      connectivity.addListener(connectivityListener);
      scheduleRun();
    }
  }

  public synchronized boolean stop() {
    boolean result = false;
    if (started) {
      started = false;
      connectivity.removeListener(connectivityListener);
      // started guards this, so the job is cancelled at most once per start.
      job.cancel();
      result = true;
    }

    // true only for the call that moved started from true to false; JobManager and afterDelay rely
    // on this to act exactly once.
    return result;
  }

  public boolean isStarted() {
    return started;
  }

  private void scheduleRun() {
    synchronized (lock) {
      if (!connectivity.isOnline()) {
        // The run is deferred instead of executed; connectivityListener schedules it once the
        // network is back.
        restartPending = true;
        return;
      }
    }

    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          job.setCallback(new Job.Callback() {

            @Override
            public void onResult(boolean retry, long delayMillis) {
              afterDelay(retry, delayMillis);
            }
          });
        } catch (RuntimeException e) {
          // A RuntimeException from setCallback, including one thrown by execute, is reported and
          // handled as a final completion without retry, which ends the runner.
          CoreManager coreManager = CoreManager.getInstance();
          coreManager.getEventLogger()
              .reportException(e);
          afterDelay(false, 0L);
        }
      }
    });
  }

  private void afterDelay(final boolean retry, final long delay) {
    if (started) {
      MainThread.runOffMainThread(executor, new Runnable() {
        @Override public void run() {
          if (started) {
            // Only a retry with a positive delay waits. A retry with delay 0 reruns at once, and a
            // completion without retry goes straight to stop.
            if (retry && delay > 0) {
              // waits out the delay, or less if connectivity comes back
              synchronized (lock) {
                try {
                  lock.wait(delay);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                  // An interrupt abandons this run without rescheduling it and without stopping
                  // the runner.
                  return;
                }
              }
            }

            if (started) {
              if (retry) {
                scheduleRun();
              } else if (stop()) {
                if (listener != null) {
                  listener.onFinished(JobRunner.this);
                }
              }
            }
          }
        }
      });
    }
  }
}
