package com.sellerio.lib.message;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.NamedThreadFactory;
import com.sellerio.sdk.utils.Preconditions;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tracks upload tasks by message id and runs them on a single-thread executor, so uploads run one
 * at a time in submission order.
 */
public class PendingQueue {
    private final ConcurrentHashMap<Long, PendingTask> tasks;
    private final ThreadFactory threadFactory;
    private final Listener listener;
    private ExecutorService executor;
    private StateListener callbacks;

    public interface Listener {
        void onQueued(Message message);

        void onStatusChanged(Message message, Progress state);

        void onPrepareFailed(Message message);
    }

    public PendingQueue(EventBus dispatcher, Listener initialListener) {
        tasks = new ConcurrentHashMap<Long, PendingTask>();
        threadFactory = new NamedThreadFactory("pending-message-manager-");
        callbacks = new StateListener();
        executor = Executors.newSingleThreadExecutor(threadFactory);
        Preconditions.checkNotNull(initialListener);
        listener = initialListener;
        dispatcher.register(this);
    }

    // Start the upload task for a message, if its content needs one.
    public void queue(Message message) {
        Preconditions.checkNotNull(message);
        // Content with no upload task yields null, and nothing is started.
        UploadTask task = message.getContent().accept(new TaskFactory(message));
        if (task != null) {
            runTask(task);
        }
    }

    /**
     * A task removes its own entry in finally, so an entry disappears whether the upload succeeds,
     * fails or is interrupted.
     */
    private void runTask(final UploadTask task) {
        final Message message = task.getMessage();
        final Progress progressUpdate = task.getProgressUpdate();
        final PendingTask[] self = new PendingTask[1];
        FutureTask<Void> future = new FutureTask<Void>(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    tasks.remove(message.id, self[0]);
                }
            }
        }, null);

        // Setup a PendingTask to hold thread info and initial state, and register it before the
        // task can run, so its first progress report finds it
        long messageId = message.id;
        PendingTask pendingTask = new PendingTask(future, progressUpdate);
        self[0] = pendingTask;
        tasks.put(messageId, pendingTask);
        // execute() returns immediately
        executor.execute(future);
        // Report the initial progress on the main thread while the task is still known.
        MainThread.postToMainThread(new Runnable() {
            public void run() {
                // Initial progress is reported only while the task is still registered, so a
                // finished or cancelled task reports nothing.
                if (hasTask(message.id))
                    callbacks.onProgress(task.getMessage(), progressUpdate);
            }
        });
    }

    /**
     * The entry is removed before cancelling, so hasTask is false at once. cancel(true) interrupts
     * an upload that is running. Returns false for unknown or finished ids.
     */
    public boolean cancelTask(long messageId) {
        PendingTask task = tasks.get(messageId);
        // abort task if it exists
        if (task != null) {
            tasks.remove(messageId);
            task.getFuture().cancel(true);
            return true;
        }
        return false;
    }

    public boolean hasTask(long id) {
        return tasks.containsKey(id);
    }

    @Subscribe
    public void onEvent(EmptyRecordF event) {
        // Stop callbacks from the current tasks.
        callbacks.disable();
        // Interrupt the running tasks and wait briefly for them to end.
        try {
            executor.shutdownNow();
            // Waits at most 1000 ms; an interrupted wait is only printed, and the reset continues.
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        tasks.clear();
        // Set a new callback object so that new requests start off as enabled.
        callbacks = new StateListener();
        executor = Executors.newSingleThreadExecutor(threadFactory);
    }

    // Looks up the progress for a given message by id, or null if it has no task.
    public Progress getTaskStatus(long messageId) {
        PendingTask pendingTask = tasks.get(messageId);
        return (pendingTask != null) ? pendingTask.getStatus() : null;
    }

    private static class PendingTask {
        private final Future future;
        private Progress status;

        public PendingTask(Future future, Progress status) {
            this.future = Preconditions.checkNotNull(future);
            this.status = Preconditions.checkNotNull(status);
        }

        public Future getFuture() {
            return future;
        }

        public Progress getStatus() {
            return status;
        }

        public void setStatus(Progress newStatus) {
            // Passing the same object does nothing; null is rejected only when the status would
            // change.
            if (status != newStatus) {
                status = Preconditions.checkNotNull(newStatus);
            }
        }
    }

    // Listener to dispatch callbacks for state updates of upload tasks, until disabled.
    private class StateListener implements UploadTask.TaskListener {
        private volatile boolean disabled = false;

        // Set a flag to stop further callbacks.
        public void disable() {
            disabled = true;
        }

        @Override
        public void onSuccess(Message message) {
            if (!disabled) {
                listener.onQueued(message);
            }
        }

        @Override
        public void onFailure(Message message) {
            if (!disabled) {
                listener.onPrepareFailed(message);
            }
        }

        @Override
        public void onProgress(Message message, Progress update) {
            if (!disabled) {
                PendingTask task = tasks.get(message.id);
                // Progress may only arrive while the task is registered; a progress update for an
                // unknown message fails here.
                Preconditions.checkNotNull(task);
                // Update the task state in memory, then dispatch a UI update.
                task.setStatus(update);
                listener.onStatusChanged(message, update);
            }
        }
    }

    // Visitor that creates the upload task for a message's content.
    private class TaskFactory extends ResultVisitor<UploadTask> {
        private final Message message;

        public TaskFactory(Message message) {
            this.message = Preconditions.checkNotNull(message);
        }

        @Override
        public UploadTask visitPicture(MediaAttachment image) {
            return new PhotoUploadTask(this.message, image, callbacks);
        }

        @Override
        public UploadTask visitVideo(PhotoAttachment event) {
            return new VideoUploadTask(this.message, event, callbacks);
        }

        @Override
        protected UploadTask visitFileDefault(FileAttachment event) {
            return new FileUploadTask(this.message, event, callbacks);
        }

        @Override
        protected UploadTask visitOther(com.sellerio.lib.message2.Message other) {
            return null;
        }
    }
}
