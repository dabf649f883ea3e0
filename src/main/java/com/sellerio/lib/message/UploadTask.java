/*
 * Base class for attachment upload jobs run as Runnables: subclasses implement execute and add
 * their steps to the shared ProgressTracker. The tracker's updates are passed on to the
 * TaskListener along with the message. run calls execute, then onComplete and onSuccess. Any
 * Exception, including an InterruptedException from checkInterrupted, goes to onError and
 * onFailure instead, so a failing execute is reported rather than thrown to the executing thread.
 */
package com.sellerio.lib.message;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressTracker;

public abstract class UploadTask implements Runnable {
    private final Message message;
    private final TaskListener listener;
    private final ProgressTracker progress;
    private final ProgressTracker.Listener progressListener = new ProgressTracker.Listener() {
        @Override public void onUpdate(Progress progressUpdate) {
            listener.onProgress(message, progressUpdate);
        }
    };

    public interface TaskListener {
        void onProgress(Message message, Progress progress);
        void onFailure(Message message);
        void onSuccess(Message message);
    }

    public UploadTask(Message message, TaskListener listener) {
        this.message = Preconditions.checkNotNull(message);
        this.listener = Preconditions.checkNotNull(listener);
        this.progress = new ProgressTracker(this.progressListener);
    }

    protected Message getMessage() {
        return message;
    }

    public Progress getProgressUpdate() {
        return progress.getProgress();
    }

    protected ProgressTracker getProgressTracker() {
        return progress;
    }

    @Override
    public final void run() {
        try {
            execute();
            onComplete();
            listener.onSuccess(message);
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
            listener.onFailure(message);
        }
    }

    protected abstract void execute() throws Exception;

    void onComplete() {}
    void onError(Exception e) {}

    protected void checkInterrupted() throws InterruptedException {
        // Thread.interrupted clears the flag while testing it, so the interrupt is consumed by the
        // exception thrown here.
        if (Thread.interrupted()) throw new InterruptedException();
    }
}
