package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.util.ListenerSet;

/**
 * Content of one chat row. A row whose message is hidden is activated (masked or blurred), and
 * listeners hear each change of that state.
 */
public abstract class ChatItem {
    public interface ChangeListener {
        void onChanged();
    }

    private final ListenerSet<ChangeListener> listeners = new ListenerSet<>();
    private boolean activated = false;

    public abstract <T> T accept(ItemVisitor<T> visitor);

    public boolean isEnabled() {
        return true;
    }

    public boolean isActivated() {
        return activated;
    }

    void setActivated(boolean activated) {
        if (this.activated != activated) {
            this.activated = activated;
            listeners.dispatch(new ListenerSet.ListenerAction<ChangeListener>() {
                @Override
                public void perform(ChangeListener listener) {
                    listener.onChanged();
                }
            });
        }
    }

    public void attachListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void detachListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
