/*
 * Runs all work against one PjsipClient on a single scheduled background thread, so client
 * creation, commands, delayed reconnect hang-ups and destruction execute one at a time in
 * submission order. startup queues an init task and then a credentials command. shutdown cancels
 * any pending reconnect and queues destruction. The started flag and reconnectTask are changed on
 * the caller's thread, while pjsip is touched only by tasks on the executor thread. Commands that
 * run before init or after shutdown find pjsip null and are logged and skipped.
 */
package com.sellerio.lib.flavor.voip;

import android.util.Log;

import com.sellerio.lib.flavor.voip.command.Command;
import com.sellerio.lib.flavor.voip.command.HangUpCommand;
import com.sellerio.lib.flavor.voip.command.StringPairCommand;
import com.sellerio.lib.util.NamedThreadFactory;
import com.sellerio.sdk.utils.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PjsipManager {

    private final ThreadFactory threadFactory = new NamedThreadFactory("voip-manager-");
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            threadFactory);

    private final PjsipClient.ClientListener listener;

    private StartupConfig config;
    private PjsipClient pjsip;

    /**
     * Guards startup and shutdown, so a repeated startup or shutdown is a no-op.
     */
    private boolean started = false;

    private FutureTask<Void> reconnectTask;

    public PjsipManager(PjsipClient.ClientListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void startup(String user, String password) {
        Log.i("SF voip", "PjsipManager.startup");

        if (!started) {
            started = true;
            // InitTask is queued before the credentials command, so the single thread creates the
            // client before the command needs it.
            executor.submit(new InitTask());

            config = new StartupConfig(user, password);
            submitTask(new StringPairCommand(config.user, config.password));
        }
    }

    public void shutdown() {
        Log.i("SF voip", "PjsipManager.shutdown, started: " + started);

        if (started) {
            started = false;
            config = null;

            cancelReconnect();

            // Destruction runs after every command already queued, and those commands still see
            // the live client.
            executor.submit(new ShutdownTask());
        }
    }

    public void reconnect(long delay) {
        Log.i("sellerio1 voip", "PjsipManager.reconnect, started: " + started + ", delay: " + delay);

        if (!started) {
            return;
        }

        // If the previous reconnect is still running, nothing is scheduled this time. The old task
        // is still dropped, so the next call can schedule a new one.
        boolean finished = reconnectTask != null && reconnectTask.isDone();
        // Trace of the cases: with no previous task, cancelReconnect returns true and a new task
        // is scheduled; a pending task is cancelled and replaced; a running task makes cancel fail
        // while finished is false, so this call returns. A completed task also makes cancel return
        // false, which is why finished is read before cancelReconnect clears the field.
        if (!cancelReconnect() && !finished) {
            return;
        }

        // A reconnect is a HangUpCommand run after delay milliseconds through the same runner, so
        // it is skipped if pjsip is null by then.
        Command task = new HangUpCommand();
        PjsipTaskRunner runnable = new PjsipTaskRunner(task);
        reconnectTask = new CancellableTask<Void>(runnable);
        executor.schedule(reconnectTask, delay, TimeUnit.MILLISECONDS);
    }

    public boolean cancelReconnect() {
        // Returns true when there is nothing to cancel. The field is cleared whether or not the
        // cancel succeeded.
        boolean canceled = true;
        if (reconnectTask != null) {
            canceled = reconnectTask.cancel(false);
            reconnectTask = null;
        }
        return canceled;
    }

    public void submitTask(Command task) {
        Log.i("SF voip", "PjsipManager.submitTask: " + task.getClass().getCanonicalName());

        PjsipTaskRunner runnable = new PjsipTaskRunner(task);
        executor.submit(runnable);
    }

    private static class StartupConfig {
        public final String user;
        public final String password;

        public StartupConfig(String user, String password) {
            this.user = Preconditions.checkNotNull(user);
            this.password = Preconditions.checkNotNull(password);
        }
    }

    // Cancelling reports failure while the task is already running.
    private class CancellableTask<T> extends FutureTask<T> {
        private volatile boolean running = false;

        public CancellableTask(Runnable runnable) {
            super(runnable, null);
        }

        @Override
        public void run() {
            running = true;
            try {
                super.run();
            } finally {
                running = false;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // FutureTask.cancel(false) on a running task marks it cancelled and returns true
            // without interrupting it. The !running term turns that case into false, which
            // reconnect reads as "still running".
            return super.cancel(mayInterruptIfRunning) && !running;
        }
    }

    private final class PjsipTaskRunner implements Runnable {

        private final Command task;

        public PjsipTaskRunner(Command task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (pjsip == null) {
                Log.w("SF voip", "can't run task because pjsip had not been initialized, task: " +
                        task.getClass().getCanonicalName());
                return;
            }

            try {
                // Exceptions from a command are logged and not rethrown, so later queued tasks
                // still run.
                task.execute(pjsip);
            } catch (Exception ex) {
                Log.e("SF voip", "PjsipTask exception", ex);
            }
        }
    }

    private final class ShutdownTask implements Runnable {
        @Override
        public void run() {
            if (pjsip != null) {
                try {
                    pjsip.destroy();
                } catch (Exception ex) {
                    Log.e("SF voip", "shutdown exception", ex);
                }
                // The listener is detached and the field nulled even when destroy throws. Later
                // commands are then skipped, and a following InitTask creates a fresh client.
                pjsip.setListener(null);
                pjsip = null;
            }
        }
    }

    private final class InitTask implements Runnable {
        @Override
        public void run() {
            if (pjsip == null) {
                try {
                    pjsip = PjsipClient.create();
                    pjsip.setListener(listener);
                } catch (Exception ex) {
                    // The wrapped exception is captured in the Future returned by executor.submit,
                    // which startup discards. pjsip then stays null, and later commands are logged
                    // and skipped.
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
