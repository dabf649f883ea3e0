/*
 * Caches contacts by user id on the main thread and gathers requests for unknown ids into batches
 * loaded in the background. A cache hit in requestContact notifies the listeners at once. A miss
 * queues the id and re-posts a delayed flush, so ids requested close together share one load. The
 * flush moves the queued ids into the requested set and runs a BatchLoader on the shared executor.
 * That loader reads users from the DAO and hands them back to the main thread, where each contact
 * new to the cache is stored and announced to the listeners.
 */
package com.sellerio.lib.activity.chat;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactCache {
    public interface ContactListener {
        void onContact(User contact);
    }

    /**
     * Ids waiting for the next flush, and ids whose batch is still loading; both are touched only
     * on the main thread (asserted or posted there), so plain HashSets are used.
     */
    private final Set<Long> pendingIds = new HashSet<Long>();
    private final Set<Long> requestedIds = new HashSet<Long>();

    /**
     * Concurrent map because getContact reads it without asserting the main thread.
     */
    private final Map<Long, User> contactsById = new ConcurrentHashMap<>();

    private final ListenerSet<ContactListener> listeners = new ListenerSet<>();

    public void addListener(ContactListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContactListener listener) {
        listeners.remove(listener);
    }

    public void putContacts(Collection<User> contacts) {
        MainThread.assertMainThread();

        for (User contact : contacts) {
            putContact(contact);
        }
    }

    /**
     * Listeners are told only when the id was absent; replacing an existing entry with a newer
     * object updates the cache silently.
     */
    public void putContact(final User contact) {
        MainThread.assertMainThread();

        synchronized (this) {
            Preconditions.checkNotNull(contact);

            User old = contactsById.put(contact.id, contact);

            if (old == null) {
                listeners.dispatch(new ListenerSet.ListenerAction<ContactListener>() {
                    @Override
                    public void perform(ContactListener notify) {
                        notify.onContact(contact);
                    }
                });
            }
        }
    }

    public User getContact(long userId) {
        return contactsById.get(userId);
    }

    /**
     * Example: requesting id 7 twice within the delay queues it once; requesting it again while
     * its batch loads does nothing, since it is then in requestedIds; a cached id is dispatched
     * immediately.
     */
    public void requestContact(long userId) {
        MainThread.assertMainThread();

        final User contact = contactsById.get(userId);

        if (contact == null) {
            if (!pendingIds.contains(userId)
                    && !requestedIds.contains(userId)) {
                pendingIds.add(userId);

                // debounce so that ids requested together are loaded in one batch
                MainThread.removeFromMainThread(flushTask);
                MainThread.postToMainThreadDelayed(flushTask, 10);
            }
        } else {
            listeners.dispatch(new ListenerSet.ListenerAction<ContactListener>() {
                @Override
                public void perform(ContactListener notify) {
                    notify.onContact(contact);
                }
            });
        }
    }

    /**
     * Copies the pending ids before clearing them, and marks them requested so requestContact will
     * not queue them again while the background load runs.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<Long> ids = new ArrayList<Long>(pendingIds);

            requestedIds.addAll(ids);
            pendingIds.clear();

            BatchLoader loader = new BatchLoader(ids);

            CoreManager.getInstance()
                    .getExecutor()
                    .execute(loader);
        }
    };

    private class BatchLoader implements Runnable {
        private final Collection<Long> ids;

        public BatchLoader(Collection<Long> ids) {
            this.ids = Preconditions.checkNotNull(ids);
        }

        /**
         * Runs on the executor; the results are switched back to the main thread because the id
         * sets are main-thread only.
         */
        @Override
        public void run() {
            final Collection<User> result = CoreManager.getInstance()
                    .getUserDao()
                    .findByIds(ids);

            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    deliverContacts(result);
                }
            });
        }

        /**
         * Clears every id of this batch from requestedIds, including ids the DAO did not return,
         * so a later request for a missing user queues it again.
         */
        private void deliverContacts(Collection<User> result) {
            MainThread.assertMainThread();

            requestedIds.removeAll(ids);

            for (final User contact : result) {
                User old = contactsById.put(contact.id, contact);

                if (old == null) {
                    listeners.dispatch(new ListenerSet.ListenerAction<ContactListener>() {
                        @Override
                        public void perform(ContactListener notify) {
                            notify.onContact(contact);
                        }
                    });
                }
            }
        }
    }
}
