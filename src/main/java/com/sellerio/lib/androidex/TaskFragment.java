/*
 * Keeps asynchronous tasks and their result holders in a headless fragment retained across
 * configuration changes, and delivers each finished task's outcome on the main thread only while
 * the fragment is resumed. execute records the task, tells listeners it was added, and on
 * completion posts a main-thread delivery; a task finishing while not resumed stays listed until
 * onResume delivers it. Delivery fills the TaskResult, notifies listeners, then posts the
 * TaskResult on the event bus kept for the record's tag. Listeners are dropped on detach, while
 * tasks and buses survive with the retained instance.
 */
package com.sellerio.lib.androidex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.sellerio.eventbus.EventBus;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.lib.util.Predicate;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
* A retained fragment designed to support running asynchronous tasks in a
* headless fragment so that they can run during configuration changes (e.g.,
* device rotation).
* <p/>
* <h2>Usage</h2>
* Simply initiate a task with {@link #execute} and receive the result in a
* {@link TaskResult}. Since the fragment is retained, the task is kept until
* it is complete.
* <p/>
* <h2>Implementation</h2>
* The class works by retaining tasks internally and relies on task continuation
* and callbacks to deliver the result while the fragment is resumed. Results are
* also posted to the event bus registered for the task's tag.
*/
public class TaskFragment extends Fragment {

    /**
     * Keyed by tag; a null tag is a valid HashMap key and serves the untagged register and
     * unregister overloads.
     */
    private final HashMap<String, EventBus> busesByTag = new HashMap<>();
    private final ArrayList<TaskListener> listeners = new ArrayList<>();
    private final ArrayList<Object> pending = new ArrayList<>();
    /**
     * Records not yet dispatched. refreshTasks replaces this list rather than editing it, so a
     * view returned by getTasks before a refresh keeps showing the old list.
     */
    private ArrayList<TaskRecord> tasks = new ArrayList<>();

    public static TaskFragment findFragment(Activity activity, String tag) {
        return (TaskFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static TaskFragment getOrCreate(Activity activity, String tag) {
        TaskFragment frag = findFragment(activity, tag);
        if (frag == null) {
            frag = new TaskFragment();
            // Added without a container, so the fragment has no view; findFragment casts whatever
            // fragment holds the tag.
            activity.getFragmentManager().beginTransaction().add(frag, tag).commit();
        }
        return frag;
    }

    public void addListener(TaskListener listener) {
        checkNotNull(listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The listeners belong to the detached activity's helpers, so they go with it; the next
     * activity's helpers add their own.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listeners.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps tasks and buses when the activity is recreated; only
        // listeners are cleared, in onDetach.
        setRetainInstance(true);
    }

    public void register(Object subscriber) {
        register(subscriber, null);
    }

    public void register(Object subscriber, String tag) {
        checkNotNull(subscriber);
        EventBus bus = busesByTag.get(tag);
        if (bus == null) {
            bus = new EventBus();
            busesByTag.put(tag, bus);
        }
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        unregister(subscriber, null);
    }

    public void unregister(Object subscriber, String tag) {
        checkNotNull(subscriber);
        EventBus bus = busesByTag.get(tag);
        // Only a tag that was never registered throws; for a known tag the bus decides what
        // unregistering an unknown subscriber does.
        if (bus == null) {
            throw new IllegalStateException("subscriber[" + subscriber + "] with tag["
                    + tag + "] is not registered");
        }
        bus.unregister(subscriber);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Deliver results of tasks that completed while not resumed.
        if (pending.isEmpty()) {
            // Delivery happens only with pending empty, the same condition execute's continuation
            // checks.
            refreshTasks();
        }
    }

    private void refreshTasks() {
        final List<TaskRecord> old = tasks;
        // The incomplete records become the new list before any dispatch, so listeners notified
        // from dispatch see getTasks without the finished ones; a record marked cancelled but
        // still running stays.
        tasks = CollectionUtils.filter(tasks, new Predicate<TaskRecord>() {
            @Override
            public boolean apply(TaskRecord item) {
                return !item.getTask().isCompleted();
            }
        });
        for (TaskRecord task : old) {
            if (task.getTask().isCompleted()) {
                dispatch(task);
            }
        }
    }

    public Collection<TaskRecord> getTasks() {
        return Collections.unmodifiableCollection(tasks);
    }

    public <TResult extends TaskResult> boolean hasTask(Class<TResult> type) {
        return hasTask(type, null);
    }

    public <TResult extends TaskResult> boolean hasTask(Class<TResult> type, String tag) {
        for (TaskRecord record : tasks) {
            // type.isInstance also matches listener subclasses; the tag must equal the record's,
            // with null matching only null.
            if (type.isInstance(record.getListener())
                    && ObjectUtils.equals(tag, record.getTag())) {
                return true;
            }
        }
        return false;
    }

    public <TResult extends TaskResult> void cancelTasks(Class<TResult> type) {
        cancelTasks(type, null);
    }

    public <TResult extends TaskResult> void cancelTasks(Class<TResult> type, String tag) {
        for (TaskRecord record : tasks) {
            if (type.isInstance(record.getListener())
                    && TextUtils.equals(tag, record.getTag())) {
                // Only sets the record's flag; the task itself runs on and is delivered as
                // cancelled once it completes.
                record.cancel();
            }
        }
    }

    public <TResult> void execute(
            Task<TResult> task,
            TaskResult<TResult> listener) {
        execute(task, listener, null, null);
    }

    public <TResult> void execute(
            Task<TResult> task,
            TaskResult<TResult> listener,
            Object subscriber,
            String tag) {
        checkNotNull(task);
        checkNotNull(listener);

        final TaskRecord record = new TaskRecord(task, listener, subscriber, tag);

        // Added before listeners are told, so onTaskAdded can already find the record through
        // getTasks.
        tasks.add(record);

        for (TaskListener l : listeners) {
            l.onTaskAdded(record);
        }

        task.continueWith(new Continuation<TResult, Void>() {
            @Override
            public Void then(Task<TResult> task) throws Exception {

                // Checked here and again on the main thread, since the fragment may pause between
                // posting and running. If either check fails, the record stays in tasks and
                // onResume delivers it.
                if (isResumed() && pending.isEmpty()) {
                    MainThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed() && pending.isEmpty()) {
                                // remove returning false means refreshTasks already took and
                                // dispatched the record, so it is not delivered twice.
                                if (tasks.remove(record)) {
                                    dispatch(record);
                                }
                            }
                        }
                    });
                }

                return null;
            }
        });
    }

    private void dispatch(TaskRecord record) {
        Preconditions.checkArgument(record.isCancelled() || record.getTask().isCompleted());
        Preconditions.checkState(isResumed());

        MainThread.assertMainThread();
        TaskResult listener = record.getListener();
        Task task = record.getTask();
        // Only a flag-cancelled record whose task was not cancelled gets null result and error
        // with cancelled true; when the task itself is cancelled, the else branch copies its
        // result and error and sets cancelled false.
        if (record.isCancelled() && !task.isCancelled()) {
            listener.setResult(null);
            listener.setError(null);
            listener.setCancelled(true);
        } else {
            listener.setCancelled(false);
            listener.setResult(task.getResult());
            listener.setError(task.getError());
        }
        for (TaskListener l : listeners) {
            l.onTaskFinished(record);
        }
        String tag = record.getTag();
        EventBus bus = busesByTag.get(tag);
        // When nothing was ever registered under this tag there is no bus, and nothing is posted.
        if (bus != null) {
            bus.post(listener);
        }
    }

    public static interface TaskListener {
        public void onTaskAdded(TaskRecord record);

        public void onTaskFinished(TaskRecord record);
    }

    /**
     * Binds a task to its result holder, an optional subscriber object and a tag; cancelled is a
     * local flag, separate from the task's own state.
     */
    public static class TaskRecord {
        private final Task task;
        private final TaskResult listener;
        private final Object subscriber;
        private final String tag;
        private boolean cancelled = false;

        public TaskRecord(
                Task task,
                TaskResult listener,
                Object subscriber,
                String tag) {
            this.task = checkNotNull(task);
            this.listener = checkNotNull(listener);
            this.subscriber = subscriber;
            this.tag = tag;
        }

        public Task getTask() {
            return task;
        }

        public TaskResult getListener() {
            return listener;
        }

        public Object getSubscriber() {
            return subscriber;
        }

        public String getTag() {
            return tag;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
