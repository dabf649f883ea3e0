/*
 * Runs a group chat screen. The constructor sets up the chat header (title, group avatar, hidden
 * presence, lock and call controls) and turns on message avatars. Restoring state reloads the
 * chat's members through the host's progress helper. Loaded members go into a ParticipantsHolder,
 * which notifies the host and refreshes the typing indicator and the participant-count status
 * text. Event handlers react to member-load results, conversation snapshots, typing changes and
 * document requests for this chat. Results from the group settings screen write back into the
 * group and chat fields that the header and host read.
 */
package com.sellerio.lib.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import bolts.Task;
import com.sellerio.lib.activity.GroupSettingsActivity;
import com.sellerio.lib.activity.LifecycleActivity;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.chatstate.TypingTracker;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.ConversationSnapshot;
import com.sellerio.lib.model.DocumentFileRequest;
import com.sellerio.lib.model.ChatChangeEvent;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Drives the header, participant list and typing status of a group chat screen. The group is
 * replaceable from saved state; the chat is fixed at construction.
 */
public class GroupChatController extends ChatMessageHandler {

    private final CoreManager app;
    /**
     * Not final because onRestoreState can replace it; settings results and document requests also
     * change its name and active flag in place.
     */
    private Group group;

    private final Chat chat;
    /**
     * A tap on the avatar opens group settings for a result under RequestCodes.GROUP_SETTINGS,
     * which handleActivityResult consumes; lock and call taps do nothing, and the constructor
     * hides both controls.
     */
    private final ChatHeader.ChatHeaderListener actionListener = new ChatHeader.ChatHeaderListener() {

        @Override
        public void onAvatarClick() {
            LifecycleActivity context = host.getActivity();

            // Reads the group field at click time, so a group restored from saved state is the one
            // passed to settings.
            GroupSettingsActivity.GroupSettingsIntentBuilder builder = new GroupSettingsActivity.GroupSettingsIntentBuilder(context, group);
            builder.setChat(chat);
            builder.startForResult(RequestCodes.GROUP_SETTINGS);
        }

        @Override
        public void onLockClick() {
        }

        @Override
        public void onCallClick() {
        }

    };
    private final ChatMessageHost host;
    /**
     * Member collection from the last successful load; it is null before then, and hasMembers,
     * buildTitle and updateTypingStatus treat null as members not yet known.
     */
    private final ParticipantsHolder participantsHolder = new ParticipantsHolder();

    public GroupChatController(ChatMessageHost host, Group group) {
        super(host);

        // Group and host must be non-null; the chat is taken from the host unchecked.
        this.group = Preconditions.checkNotNull(group);
        this.chat = host.getChat();
        this.host = Preconditions.checkNotNull(host);

        this.app = CoreManager.getInstance();

        String title = this.group.name;

        ChatHeader chatHeader = host.getChatHeader();
        chatHeader.addListener(actionListener);
        chatHeader.setPresenceVisible(false);
        chatHeader.setLockVisible(false);
        chatHeader.setCallVisible(false);
        chatHeader.setTitle(title);
        chatHeader.setAvatarConversation(this.group);

        host.getMessageList().setAvatarsShown(true);
    }

    @Override
    public Bundle getSavedState() {
        Bundle state = new Bundle();
        state.putParcelable("group", group);

        return state;
    }

    @Override
    public void onRestoreState(Bundle state) {
        super.onRestoreState(state);

        // A null bundle keeps the group given to the constructor.
        if (state != null)
            this.group = state.getParcelable("group");

        // Runs before the member load finishes, so an active group with no members held yet shows
        // an empty status text until setParticipants rebuilds it.
        updateTitle();
        refreshParticipants();

        app.getEventBus().register(this);
    }

    /**
     * Runs the member query on the app's executor and hands the task to the progress helper along
     * with a ParticipantsLoadResult, whose outcome arrives in onEvent(ParticipantsLoadResult).
     */
    private void refreshParticipants() {
        Executor executor = app.getExecutor();
        Task<Collection<User>> task = app.getChatMemberDao().loadMembersAsync(chat.id, false, executor);
        host.getProgressHelper().execute(task, new ParticipantsLoadResult());
    }

    @Override
    public void onStart() {
        app.getEventBus().unregister(this);

        super.onStart();
    }

    @Override
    public void activate() {
        super.activate();

        // Pairs with end in deactivate, so the progress helper tracks this controller only while
        // it is active.
        host.getProgressHelper().begin(this);
    }

    @Override
    public void deactivate() {
        host.getProgressHelper().end(this);

        super.deactivate();
    }

    @Subscribe
    public void onEvent(ParticipantsLoadResult result) {
        if (result.isSucceeded()) {
            Collection<User> accounts = result.requireResult();

            host.getContacts().putContacts(accounts);
            participantsHolder.setParticipants(accounts);
        } else if (result.hasError()) {
            result.printError();
        }
    }

    @Subscribe
    public void onEvent(ConversationSnapshot snapshot) {
        // Any snapshot for this chat triggers a new member load; snapshots for other chats are
        // ignored.
        if (snapshot.getId() == chat.id)
            refreshParticipants();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;
        if (requestCode == RequestCodes.GROUP_SETTINGS) {
            if (data != null) {
                GroupSettingsActivity.GroupResult result = data.getParcelableExtra("result");
                if (result != null)
                    applySettings(result);
            }

            handled = true;
        } else {
            handled = super.handleActivityResult(requestCode, resultCode, data);
        }

        return handled;
    }

    /**
     * Applies each flagged field of the result on its own, so deleting history, finishing the
     * activity and field updates can all happen from one result. A new name goes straight to the
     * header title, and a new history duration is stored on the chat without telling the host.
     */
    private void applySettings(GroupSettingsActivity.GroupResult result) {
        Group group = this.group;
        if (group != null) {
            if (result.isDeleted()) {
                host.onHistoryDeleted();
            }
            if (result.isNotified()) {
                host.getActivity().finish();
            }
            if (result.isActiveSet()) {
                boolean status = result.isActive();
                // onActiveChanged runs only when the status actually changes.
                if (group.active != status) {
                    group.active = status;
                    host.onActiveChanged();
                }
            }
            if (result.isNameSet()) {
                group.name = result.getName();
                host.getChatHeader().setTitle(group.name);
            }
            if (result.isHideMessagesSet()) {
                chat.hideMessages = result.isHideMessages();
                host.onHideMessagesChanged();
            }
            if (result.isHistoryDurationSet()) {
                chat.historyDuration = result.getHistoryDuration();
            }
        }
    }

    @Subscribe
    public void onEvent(DocumentFileRequest event) {
        String chatKey = Preconditions.checkNotNull(event.getChat().key);
        if (chatKey.equals(this.group.chatKey) && this.group.active) {
            this.group.active = false;

            // With active now false, buildTitle returns null for the status text.
            updateTitle();

            // The title updates regardless; onActiveChanged waits until the controller is active.
            if (isActive()) {
                host.onActiveChanged();
            }
        }
    }

    @Subscribe
    public void onEvent(ChatChangeEvent event) {
        if (event.getChatId() == chat.id) {
            updateTypingStatus();
        }
    }

    @Override
    public boolean isChatActive() {
        return group.active;
    }

    @Override
    public Boolean hasMembers() {
        Collection<User> participants = participantsHolder.getParticipants();
        return participants != null ? !participants.isEmpty() : null;
    }

    private void updateTitle() {
        final String title = buildTitle();
        host.getChatHeader().setStatusText(title);
    }

    /**
     * An inactive group gives null and an active group with unknown members gives an empty string.
     * Otherwise it gives the plural string, so three loaded participants give a count of 4.
     */
    private String buildTitle() {
        String title = null;

        if (!group.active) {
            title = null;
        } else {
            Collection<User> participants = participantsHolder.getParticipants();
            if (participants != null) {
                // The current user is counted in addition to the loaded participants
                int participantCount = 1 + participants.size();
                Context context = app.getContext();
                Resources res = context.getResources();
                title = res.getQuantityString(R.plurals.sf__participant_plural, participantCount, participantCount);
            } else {
                title = "";
            }
        }

        return title;
    }

    /**
     * Scans each participant's typing state for this chat and keeps the highest-ranked state plus
     * the names of everyone not IDLE. For example, one COMPOSING and one PAUSED member give
     * COMPOSING with both names. If everyone is IDLE, typistNames stays null. The method does
     * nothing while members are unknown.
     */
    private void updateTypingStatus() {
        Collection<User> participants = participantsHolder.getParticipants();

        if (participants != null) {
            TypingTracker typingManager = app.getTypingTracker();

            List<String> typistNames = null;
            TypingState highestStatus = TypingState.IDLE;

            for (User participant : participants) {
                TypingState status = typingManager.getState(chat.id, participant.id);
                if (statusRank(status) > statusRank(highestStatus))
                    highestStatus = status;
                if (status != TypingState.IDLE) {
                    if (typistNames == null)
                        typistNames = new ArrayList<>();
                    typistNames.add(participant.name);
                }
            }

            host.getChatHeader().setParticipants(highestStatus, typistNames);
        }
    }

    @Override
    public String getSummary() {
        LifecycleActivity activity = host.getActivity();
        return activity.getString(R.string.sf__chat_no_devices_group);
    }

    /**
     * Ranks IDLE below PAUSED below COMPOSING so states can be compared; any other constant throws
     * and stops updateTypingStatus.
     */
    private static int statusRank(TypingState status) {
        int rank;

        switch (status) {
            case IDLE:
                rank = 0;
                break;
            case PAUSED:
                rank = 1;
                break;
            case COMPOSING:
                rank = 2;
                break;
            default:
                throw new IllegalArgumentException("unsupported status");
        }

        return rank;
    }

    /**
     * A distinct result type, so only member-load outcomes reach onEvent(ParticipantsLoadResult).
     */
    private static class ParticipantsLoadResult extends TaskResult<Collection<User>> {
    }

    private class ParticipantsHolder {

        private Collection<User> participants;

        /**
         * Rejects null, stores the collection, then notifies the host before refreshing typing and
         * title, so both refreshes read the new collection.
         */
        public void setParticipants(Collection<User> participants) {
            this.participants = Preconditions.checkNotNull(participants);
            host.onMembersChanged();
            updateTypingStatus();
            updateTitle();
        }

        public Collection<User> getParticipants() {
            return participants;
        }

    }

}
