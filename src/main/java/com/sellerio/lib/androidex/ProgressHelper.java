/*
 * Shows one progress dialog for an activity while tasks started through prepare run, keeping the
 * tasks in a retained TaskFragment found or created under the tag "background". Each such task
 * carries its dialog settings as the record's subscriber object, and updateDialog shows the
 * message of the first held task that has one, or dismisses the dialog. It runs when a task is
 * added with no dialog up or finishes with one up. begin and end separately register a target on
 * the fragment's untagged bus and count nesting.
 */
package com.sellerio.lib.androidex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import bolts.Task;

import com.sellerio.lib.androidex.TaskFragment.TaskListener;
import com.sellerio.lib.androidex.TaskFragment.TaskRecord;

import java.util.Collection;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
* A <tt>ProgressHelper</tt> instance is responsible for displaying a progress
* dialog while background tasks started through it are running.
*
* <p>The tasks are kept by a headless retained fragment of its activity, and
* the dialog is updated as tasks are added and finished.
*/
public class ProgressHelper {

    private final Activity activity;
    private final TaskFragment fragment;
    private ProgressDialog dialog;
    private int pendingCount = 0;

    private final TaskListener taskListener = new TaskListener() {

        @Override
        public void onTaskAdded(TaskRecord task) {
            // Only when no dialog is up, so a newly added task never replaces the message already
            // shown.
            if (!isDialogShowing()) {
                updateDialog();
            }
        }

        @Override
        public void onTaskFinished(TaskRecord task) {
            // The fragment removes the finished record before notifying, so this moves to the next
            // task with a message or dismisses.
            if (isDialogShowing()) {
                updateDialog();
            }
        }
    };
    private final OnCancelListener cancelListener = new OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            Collection<TaskRecord> tasks = fragment.getTasks();
            if (!tasks.isEmpty()) {
                // Marks only the first held record; the task keeps running and its listener sees
                // cancelled once it completes and is dispatched.
                tasks.iterator().next().cancel();
            }
        }
    };

    /**
     * Creates a new <tt>ProgressHelper</tt> that will display dialogs on
     * the screen associated with {@code activity}.
     * @param activity
     */
    public ProgressHelper(Activity activity) {
        this.activity = checkNotNull(activity);

        this.fragment = TaskFragment.getOrCreate(activity, "background");
        this.fragment.addListener(taskListener);
    }

    /**
     * Handed to the fragment as a task's subscriber, which is how updateDialog tells dialog tasks
     * from others; cancelable defaults to false.
     */
    private static class DialogOptions {
        boolean cancelable;
        public String message;
    }

    public void begin(Object target) {
        fragment.register(target);

        pendingCount++;
        // Only the step from 0 to 1 refreshes the dialog, and that shows nothing unless some held
        // task has a message.
        if (pendingCount == 1) {
            updateDialog();
        }
    }

    public void end(Object target) {
        fragment.unregister(target);

        pendingCount--;
        // An end without a matching begin drives the count below 0, after which the next begin no
        // longer reaches 1.
        if (pendingCount == 0) {
            dismissDialog();
        }
    }

    public <TResult> void execute(
            Task<TResult> task,
            TaskResult<TResult> listener) {
        // No dialog options are attached, so this task never shows or changes the dialog.
        fragment.execute(task, listener);
    }

    public <TResult extends TaskResult> void cancel(Class<TResult> type) {
        fragment.cancelTasks(type);
    }

    /**
     * Prepares a builder that shows a progress dialog while the <tt>task</tt>
     * executes in the background.
     * @param task
     * @param listener
     * @return
     */
    public <TResult> ProgressBuilder<TResult> prepare(Task<TResult> task, TaskResult<TResult> listener) {
        return new ProgressBuilder<>(task, listener);
    }

    public <TResult extends TaskResult> boolean hasTask(Class<TResult> type) {
        return fragment.hasTask(type);
    }

    private void showDialog(String message, boolean cancelable) {
        // The first call creates the dialog; later calls only change its message, while cancelable
        // is reapplied each time.
        if (dialog == null) {
            dialog = ProgressDialog.show(activity, null, message);
            dialog.setOnCancelListener(cancelListener);
        } else {
            dialog.setMessage(message);
        }
        dialog.setCancelable(cancelable);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean isDialogShowing() {
        return dialog != null;
    }

    private void updateDialog() {
        for (TaskRecord task : fragment.getTasks()) {
            Object subscriber = task.getSubscriber();
            if (!(subscriber instanceof DialogOptions)) {
                continue;
            }
            DialogOptions opts = (DialogOptions) subscriber;
            // A task whose builder got no message runs without a dialog and is skipped here.
            if (opts.message != null) {
                showDialog(opts.message, opts.cancelable);
                return;
            }
        }
        dismissDialog();
    }

    public class ProgressBuilder<TResult> {
        private final DialogOptions options = new DialogOptions();
        private final Task<TResult> task;
        private final TaskResult<TResult> listener;

        /**
         * Use {@link ProgressHelper#prepare}.
         * @param task
         */
        public ProgressBuilder(Task<TResult> task, TaskResult<TResult> listener) {
            this.task = checkNotNull(task);
            this.listener = checkNotNull(listener);
        }

        public ProgressBuilder setCancelable(boolean cancelable) {
            this.options.cancelable = cancelable;
            return this;
        }

        public ProgressBuilder setMessage(String message) {
            this.options.message = message;
            return this;
        }

        public ProgressBuilder setMessage(int message) {
            return setMessage(activity.getString(message));
        }

        public void execute() {
            fragment.execute(task, listener, options, null);
        }
    }
}
