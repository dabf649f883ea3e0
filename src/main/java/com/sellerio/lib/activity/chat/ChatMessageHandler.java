/*
 * Base class for the chat screen's per-message logic. It reads the chat from its host at
 * construction and reaches the app core through CoreManager. It tracks an active flag, whose
 * activate and deactivate calls must alternate, and offers hooks for saved state, activity results
 * and permission results. Subclasses answer whether the chat has members and what its summary is.
 * The host interface is how a handler reads the screen's parts and reports state changes back to
 * it.
 */
package com.sellerio.lib.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.LifecycleActivity;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Per-message behaviour for the chat screen. Subclasses override the defaults: no overlay showing,
 * chat active, no handshake in progress, no saved state.
 */
public abstract class ChatMessageHandler {

    private final ChatMessageHost host;

    private final Chat chat;
    private final CoreManager appCore;

    private boolean active = false;

    public ChatMessageHandler(ChatMessageHost host) {
        this.host = Preconditions.checkNotNull(host);

        // The chat is captured once here, so a handler stays bound to the chat the host had when
        // it was constructed.
        this.chat = host.getChat();

        this.appCore = CoreManager.getInstance();
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void activate() {
        // activate and deactivate must alternate, starting with activate. A second call of the
        // same kind fails this state check.
        Preconditions.checkState(!active);
        active = true;
    }

    public void deactivate() {
        Preconditions.checkState(active);
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public Bundle getSavedState() {
        return null;
    }

    /**
     * Both result hooks return false, meaning "not handled", so the host can pass the result on to
     * other code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    public bolts.Task<Void> retryIfUnsent() {
        // This returns null while the activity is being recreated for a configuration change.
        // Otherwise it returns the task that clears the chat's read state.
        if (!host.getActivity().isChangingConfiguration()) {
            return appCore.getMessageDispatcher().clearReadStateAsync(chat.id);
        } else {
            return null;
        }
    }

    public bolts.Task<Void> retryIfScheduled() {
        // Long.MAX_VALUE marks a chat whose history has no time limit; in that case no task is
        // started and null is returned.
        if (chat.getHistoryDuration() != Long.MAX_VALUE)  {
            return appCore.getMessageDispatcher().clearReadStateAsync(chat.id);
        } else {
            return null;
        }
    }

    public abstract Boolean hasMembers();

    public boolean isOverlayShowing() {
        return false;
    }

    public boolean isChatActive() {
        return true;
    }

    public boolean isHandshakeInProgress() {
        return false;
    }

    public abstract String getSummary();

    public String getNotSentMessage() {
        // This uses the host activity's resources, so the host must be attached to an activity
        // when it is called.
        return host.getActivity().getString(R.string.sf__chat_message_was_not_sent);
    }

    /**
     * This is the host for the handler: the getters give access to the screen's parts, and each
     * on...Changed callback tells the screen to refresh after a state change.
     */
    public interface ChatMessageHost {
        Chat getChat();
        ChatListController getMessageList();
        ChatHeader getChatHeader();
        ContactCache getContacts();
        LifecycleActivity getActivity();
        ProgressHelper getProgressHelper();

        void onHandshakeStateChanged();
        void onMembersChanged();
        void onOverlayVisibilityChanged();
        void onActiveChanged();
        void onHistoryDeleted();
        void onHideMessagesChanged();
    }
}
