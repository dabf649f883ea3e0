/*
 * Tracks which members are typing in each chat and throttles outgoing typing notifications. An
 * incoming TypingEvent moves a member's session to COMPOSING. Delayed main-thread tasks then move
 * it to PAUSED after 5 seconds and to IDLE 10 seconds later, and a received message from that
 * member sets IDLE at once. Each state change posts a ChatChangeEvent. sendTyping sends at most
 * once per chat every 3 seconds, a sent message resets that limit, and EmptyRecordF cancels
 * pending tasks and forgets everything.
 */
package com.sellerio.lib.chatstate;

import android.support.v4.util.LongSparseArray;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.ForwardMessageRequest;
import com.sellerio.lib.model.NamedMessageRequest;
import com.sellerio.lib.model.TypingEvent;
import com.sellerio.lib.model.ChatChangeEvent;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

public class TypingTracker {
    private final TypingRegistry registry = new TypingRegistry();
    /**
     * Last send time per chat for sendTyping; a missing or null entry lets the next call send
     * immediately.
     */
    private final LongSparseArray<Long> lastSent = new LongSparseArray<>();

    public TypingTracker(EventBus eventBus) {
        eventBus.register(this);
    }

    public TypingState getState(long chatId, long jid) {
        TypingSession session = registry.find(chatId, jid);
        // Members without a session are reported as IDLE.
        return session != null ?
                session.getState() : TypingState.IDLE;
    }

    @Subscribe
    public void onEvent(TypingEvent request) {
        long chatId = request.getChatId();
        long contactId = request.getUserId();
        TypingSession session = registry.findOrCreate(chatId, contactId);
        // A repeated event leaves the state at COMPOSING, which posts nothing, but scheduleState
        // restarts the timer. Example: events at 0 s and 3 s give PAUSED at 8 s and IDLE at 18 s.
        session.setState(TypingState.COMPOSING);
        session.scheduleState(TypingState.PAUSED, 5000);
    }

    // incoming message has been received
    @Subscribe
    public void onEvent(ForwardMessageRequest event) {
        Message message = event.getMessage();
        // Own messages say nothing about the other member's typing. For anyone else's message,
        // typing ends at once and the pending timer is cancelled.
        if (!message.isOwn()) {
            TypingSession session = registry.find(message.chatId, message.authorId);
            if (session != null) {
                session.setState(TypingState.IDLE);
            }
        }
    }

    @Subscribe
    public void onEvent(NamedMessageRequest event) {
        Message message = event.getMessage();
        if ("sent".equals(message.status)) {
            // Storing null instead of removing the entry makes the get in sendTyping return null,
            // so typing after a sent message is reported right away.
            lastSent.put(message.chatId, null);
        }
    }

    @Subscribe
    public void onEvent(EmptyRecordF event) {
        registry.clear();
        lastSent.clear();
    }

    public void sendTyping(final long chatId, final String jid) {
        MainThread.assertMainThread();
        Long lastTime = lastSent.get(chatId);
        long now = System.currentTimeMillis();
        // More than 3000 ms must pass: calls at 0, 2000 and 3500 ms send only at 0 and 3500, and a
        // gap of exactly 3000 is skipped. The time is recorded before the send runs, so a failed
        // send still counts.
        if (lastTime == null || now - lastTime > 3000) {
            lastSent.put(chatId, now);
            final CoreManager core = CoreManager.getInstance();
            // The network call runs on the executor, because this method is confined to the main
            // thread.
            core.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        core.getChatManager().sendTyping(jid);
                    } catch (CommunicationException re) {
                        // ignore
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class TypingRegistry {
        /**
         * Two-level map from chat id to member id to session.
         */
        private final LongSparseArray<LongSparseArray<TypingSession>> chats = new LongSparseArray<>();

        public TypingSession find(long chatId, long contactId) {
            LongSparseArray<TypingSession> chatSessions = chats.get(chatId);
            return (chatSessions != null) ? chatSessions.get(contactId) : null;
        }

        public TypingSession findOrCreate(long chatId, long contactId) {
            LongSparseArray<TypingSession> chatSessions = chats.get(chatId);
            if (chatSessions == null) {
                chatSessions = new LongSparseArray<>();
                chats.put(chatId, chatSessions);
            }

            TypingSession session = chatSessions.get(contactId);
            if (session == null) {
                session = new TypingSession(chatId, contactId);
                chatSessions.put(contactId, session);
            }

            return session;
        }

        public void clear() {
            // Every pending task is cancelled before the map is dropped; otherwise a queued task
            // could still change a discarded session and post a change event.
            for (int ic = 0, scount = chats.size(); ic < scount; ic++) {
                long chatId = chats.keyAt(ic);

                LongSparseArray<TypingSession> chatSessions = chats.get(chatId);
                for (int is = 0, sscount = chatSessions.size(); is < sscount; is++) {
                    long jid = chatSessions.keyAt(is);
                    TypingSession session = chatSessions.get(jid);
                    session.cancelPending();
                }
            }

            chats.clear();
        }
    }

    private static class TypingSession {
        private final long chatId;
        private final long userId;
        private TypingState state = TypingState.IDLE;
        private Runnable pending;

        public TypingSession(long chatId, long userId) {
            this.chatId = chatId;
            this.userId = userId;
        }

        public TypingState getState() {
            return state;
        }

        public void setState(TypingState state) {
            // Only a real change cancels the pending task and posts an event, so setting the
            // current state again keeps the timer running.
            if (this.state != state) {
                this.state = state;
                cancelPending();
                MainThread.postEvent(new ChatChangeEvent(chatId, userId));
            }
        }

        public void scheduleState(TypingState state, int millis) {
            // A session has at most one pending task: any earlier task is removed from the
            // main-thread queue before the new one is scheduled.
            if (pending != null) {
                MainThread.removeFromMainThread(pending);
            }
            pending = new StateChangeTask(this, state);
            MainThread.postToMainThreadDelayed(pending, millis);
        }

        public void cancelPending() {
            if (pending != null) {
                MainThread.removeFromMainThread(pending);
                pending = null;
            }
        }
    }

    private static class StateChangeTask implements Runnable {
        private final TypingSession session;
        private final TypingState state;

        public StateChangeTask(TypingSession session, TypingState state) {
            this.session = Preconditions.checkNotNull(session);
            this.state = Preconditions.checkNotNull(state);
        }

        @Override
        public void run() {
            // Reaching PAUSED schedules the final move to IDLE after 10 seconds; reaching IDLE
            // ends the chain.
            session.setState(state);
            if (state == TypingState.PAUSED) {
                session.scheduleState(TypingState.IDLE, 10000);
            }
        }
    }
}
