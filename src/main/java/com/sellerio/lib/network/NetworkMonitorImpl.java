/*
 * Adapts the chat manager's session flag to NetworkMonitor: isOnline reads that flag live on each
 * call, and the constructor registers with the event bus so onEvent fans each
 * ConnectionChangedEvent out to every registered listener, which then asks isOnline for the new
 * state.
 */
package com.sellerio.lib.network;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.ChatManager;
import com.sellerio.lib.model.ConnectionChangedEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Online means the chat manager holds an active backend session. ChatManager posts ConnectionChangedEvent
 * whenever that flag flips; the listeners are called then.
 */
public class NetworkMonitorImpl implements NetworkMonitor {
    private final ChatManager chatManager;
    private final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    public NetworkMonitorImpl(ChatManager chatManager, EventBus eventBus) {
        this.chatManager = chatManager;
        // chatManager is assigned before registering, so an event delivered at once already finds
        // it set.
        eventBus.register(this);
    }

    @Override
    public boolean isOnline() {
        return chatManager.isSessionActive();
    }

    @Override
    public void addListener(NetworkListener listener) {
        // addIfAbsent keeps a listener added twice from being called twice per change.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    @Subscribe
    public void onEvent(ConnectionChangedEvent event) {
        // Iterating the copy-on-write list walks a snapshot, so a listener may remove itself or
        // others during the callback without a ConcurrentModificationException.
        for (NetworkListener listener : listeners) {
            listener.onConnectivityChanged();
        }
    }
}
