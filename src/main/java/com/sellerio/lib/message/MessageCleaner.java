/*
 * Deletes stored messages on demand and removes single messages after their destruction timeout,
 * using one named background thread. It registers itself on the event bus when constructed, and an
 * EmptyRecordF event shuts the scheduler down and replaces it.
 */
package com.sellerio.lib.message;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MessageCleaner {

    private final CoreManager core;
    private final MessageDispatcher sender;

    private final ThreadFactory threadFactory = new NamedThreadFactory("message-cleaner-");
    /**
     * Not final because onEvent swaps in a new executor.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(threadFactory);


    public MessageCleaner(CoreManager core, MessageDispatcher sender, EventBus eventBus) {
        this.core = core;
        this.sender = sender;
        eventBus.register(this);
    }

    public void clearAll(){
        MainThread.assertNotMainThread();
        core.getMessageStore().deleteAll();
    }

    /**
     * The given id goes to the store's per-chat delete.
     */
    public void clearMessage(long messageId) {
        MainThread.assertNotMainThread();
        core.getMessageStore().deleteForChat(messageId);
    }

    public void schedule(Message message) {
        CleanupTask task = new CleanupTask(message);
        // The delay is destructionTimeout in seconds, and zero or negative runs the removal as
        // soon as the thread is free.
        executor.schedule(task, message.destructionTimeout, TimeUnit.SECONDS);
    }

    @Subscribe
    public void onEvent(EmptyRecordF event) {
        try {
            // Waits at most one second for the old thread, then installs a fresh executor with the
            // same thread factory so later schedule calls keep working.
            executor.shutdown();
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }


    private class CleanupTask implements Runnable {
        private final Message message;

        public CleanupTask(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            sender.removeMessage(message);
        }
    }
}
