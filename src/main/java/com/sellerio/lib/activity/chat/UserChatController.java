/*
 * Drives a one-to-one chat screen with a single contact: it sets up the chat header, loads the
 * chat and its members, and keeps the call, lock and handshake indicators in step with events.
 * onRestoreState starts the load chain: the chat is created if it has no key, then members are
 * loaded, then counted and their secure sessions fetched, each step returning through a TaskResult
 * subtype delivered to an onEvent overload. activate registers the controller with the event bus
 * and the progress helper, and deactivate undoes both in reverse order. The header's button
 * callbacks lead to contact info, verification, or a VoIP call that may first need the audio
 * permission.
 */
package com.sellerio.lib.activity.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import bolts.Task;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.ContactInfoActivity;
import com.sellerio.lib.activity.ContactVerificationActivity;
import com.sellerio.lib.activity.LifecycleActivity;
import com.sellerio.lib.activity.chat.ripple.RippleOverlay;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.peer.HandshakeStep;
import com.sellerio.lib.peer.IdentityStatus;
import com.sellerio.lib.peer.Peer;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionManager;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.flavor.voip.VoipCallController;
import com.sellerio.lib.flavor.voip.call.CallListener;
import com.sellerio.lib.model.AccountHolder;
import com.sellerio.lib.model.AccountStatusRequest;
import com.sellerio.lib.model.AttachmentFileRequest;
import com.sellerio.lib.model.ChatChangeEvent;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.model.FileTransferState;
import com.sellerio.lib.model.MemberListSnapshot;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Predicate;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class UserChatController extends ChatMessageHandler {

    /**
     * Separate result types let each async step's outcome reach its own onEvent overload.
     */
    private static class ChatLoadEvent extends TaskResult<Chat> {}
    private static class ContactsLoadEvent extends TaskResult<Collection<ChatMember>> {}
    private static class StatusLoadEvent extends TaskResult<List<SecureSession>> {}
    private static class DialogLoadEvent extends TaskResult<RippleOverlay>{}

    private final ChatDialogHelper.DialogCallback deviceListener = new ChatDialogHelper.DialogCallback() {

    };

    /**
     * Dismissed and cleared each time onStart runs.
     */
    private ChatDialogHelper subscription;

    private final ChatMessageHost host;

    private final LifecycleActivity activity;
    private final CoreManager app;
    private final VoipCallController voipManager;

    private final ChatHeader chatView;
    /**
     * The single overlay currently shown; setActiveDialog replaces it.
     */
    private RippleOverlay activeDialog;

    private User contact;
    private Chat chat;

    private Peer verifier;
    private AccountStatusRequest.AccountStatus userStatus;

    /**
     * Null until members have been counted, which hasMembers reports as unknown.
     */
    private Integer memberCount = null;
    /**
     * Last seen handshake state, kept so the host is notified only when it changes.
     */
    private boolean handshakeInProgress = false;

    /**
     * The verifier is looked up by the id of the host's chat, and the call button appears only
     * when a VoIP manager exists.
     */
    public UserChatController(ChatMessageHost host, User contact) {
        super(host);

        this.contact = Preconditions.checkNotNull(contact);

        this.host = Preconditions.checkNotNull(host);

        this.activity = host.getActivity();
        this.chat = host.getChat();
        this.app = CoreManager.getInstance();
        this.voipManager = app.getVoipManager();
        this.verifier = app.getPeerRegistry().getPeer(chat.id);

        this.chatView = host.getChatHeader();
        this.chatView.addListener(actionListener);
        this.chatView.setPresenceVisible(true);
        this.chatView.setLockVisible(false);
        this.chatView.setCallVisible(voipManager != null);

        this.host.getMessageList().setSelectionMode(false);
        this.host.getContacts().putContact(contact);
    }

    /**
     * Saves only the contact, under the key onRestoreState reads back.
     */
    @Override
    public Bundle getSavedState() {
        Bundle result = new Bundle();

        result.putParcelable("user", contact);

        return result;
    }

    /**
     * With no saved bundle the constructor's contact is kept; a contact without a jid fails here.
     * A chat that already has a key loads its members directly, and otherwise the chat is created
     * first and the load continues in the ChatLoadEvent handler.
     */
    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        if (savedInstanceState != null) {
            contact = savedInstanceState.getParcelable("user");
        }

        Preconditions.checkNotNull(contact);
        Preconditions.checkArgument(!TextUtils.isEmpty(contact.jid));

        chatView.setTitle(contact.name);
        chatView.setAvatarContact(contact);
        refreshDetails();

        if (chat.key != null) {
            loadChatFromServer();
        } else {
            Task<Chat> task = app.getChatManager().getOrCreateChat(chat, contact);

            host.getProgressHelper().execute(task, new ChatLoadEvent());
        }
    }

    /**
     * Example: members {local user, contact} count 1, giving true; only the local user gives
     * false; before any load the result is null.
     */
    @Override
    public Boolean hasMembers() {
        return memberCount != null ? memberCount > 0 : null;
    }

    @Subscribe
    public void onEvent(ChatChangeEvent event) {
        if (chat.id == event.getChatId()) {
            refreshDetails();
        }
    }

    /**
     * Shows the typing state for this chat and contact in the header.
     */
    private void refreshDetails() {
        TypingState typing = app.getTypingTracker()
                .getState(chat.id, contact.id);

        chatView.setParticipants(typing, null);
    }

    /**
     * Only responses about this contact matter; a status request stores its status, and any other
     * AccountHolder for the same contact clears it.
     */
    @Subscribe
    public void onEvent(final AccountHolder response) {
        final User user = response.getAccount();

        if (contact.id == user.id) {
            if (response instanceof AccountStatusRequest) {
                userStatus = ((AccountStatusRequest) response).getStatus();
            } else {
                userStatus = null;
            }
        }
    }

    /**
     * A contact reported as not existing gets its own text; otherwise the parent's message is
     * used.
     */
    @Override
    public String getNotSentMessage() {
        if (userStatus == AccountStatusRequest.AccountStatus.USER_DOES_NOT_EXISTS) {
            return activity.getString(R.string.sf__add_contact_not_found);
        } else {
            return super.getNotSentMessage();
        }
    }

    @Override
    public String getSummary() {
        return activity.getString(R.string.sf__chat_no_devices);
    }

    /**
     * The created chat replaces the old one so that it carries the key loadChatFromServer checks
     * for.
     */
    @Subscribe
    public void onEvent(ChatLoadEvent event) {
        if (event.isSucceeded()) {
            chat = event.requireResult();

            loadChatFromServer();
        } else if (event.hasError()) {
            event.printError();
        }
    }

    /**
     * Requires a chat key; members load on the shared executor and return as a ContactsLoadEvent.
     */
    private void loadChatFromServer() {
        Preconditions.checkState(chat.key != null);

        final Executor executor = app.getExecutor();

        Task<Collection<ChatMember>> task = app.getChatMemberDao().loadByChatKeyAsync(chat.key, executor);

        host.getProgressHelper().execute(task, new ContactsLoadEvent());
    }

    /**
     * The status from an earlier activation is dropped, and the header is refreshed before event
     * delivery starts.
     */
    @Override
    public void activate() {
        super.activate();

        userStatus = null;

        refreshVoipEnabled();
        updateHandshakeState();
        refreshCallEnabled();
        refreshVerificationLevel();

        app.getEventBus().register(this);
        host.getProgressHelper().begin(this);
    }

    @Override
    public void deactivate() {
        host.getProgressHelper().end(this);
        app.getEventBus().unregister(this);

        super.deactivate();
    }

    @Override
    public void onStart() {
        if (subscription != null) {
            subscription.dismiss();
            subscription = null;
        }

        super.onStart();
    }

    /**
     * A chat that the status manager cannot supply counts as INACTIVE, so no handshake is in
     * progress.
     */
    private void updateHandshakeState() {
        Chat localChat = app.getOtrStatusManager().getOrLoad(chat.id);

        SessionState actualState = localChat != null ? localChat.getOtrStatus()
                : SessionState.INACTIVE;

        boolean inProgress = actualState == SessionState.HANDSHAKE;

        if (handshakeInProgress != inProgress) {
            handshakeInProgress = inProgress;

            host.onHandshakeStateChanged();
        }
    }

    private void setLockStatus(ChatLevel level) {
        if (level != null) {
            chatView.setLockVisible(true);
            chatView.setLockStatus(level);
        } else {
            chatView.setLockVisible(false);
        }
    }

    /**
     * toVerificationLevel never returns null and throws on an unknown status, so this path always
     * shows the lock.
     */
    private void refreshVerificationLevel() {
        IdentityStatus identityStatus = verifier.getIdentityStatus();

        ChatLevel level = toVerificationLevel(identityStatus);

        setLockStatus(level);

        onVerificationChanged(level);
    }

    private boolean isVerificationEnabled() {
        return verifier.getHandshakeState().isInProgress();
    }

    /**
     * The header is locked while the verifier's handshake is in progress.
     */
    private void refreshCallEnabled() {
        boolean locked = isVerificationEnabled();

        chatView.setLocked(locked);
    }

    /**
     * CONTACT_INFO results are consumed whatever the result code, and changes apply only when a
     * reader is present; every other request code goes to the parent.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;

        if (requestCode == RequestCodes.CONTACT_INFO) {
            if (data != null) {
                ContactInfoActivity.ContactInfoStateReader reader = data.getParcelableExtra("result");

                if (reader != null) {
                    applyContactChanges(reader);
                }
            }
        } else {
            result = super.handleActivityResult(requestCode, resultCode, data);
        }

        return result;
    }

    /**
     * RECORD_AUDIO is reported as handled even if denied; the call starts only when the first
     * grant result is granted.
     */
    @Override
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;

        if (requestCode == RequestCodes.RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoipCall();
            }

            result = true;
        }

        return result;
    }

    /**
     * Applies only the fields the reader marks as set; the avatar view is redrawn once if the
     * name, the avatar, or both changed.
     */
    private void applyContactChanges(ContactInfoActivity.ContactInfoStateReader reader) {
        if (contact != null) {
            if (reader.isHistoryDeleted()) {
                host.onHistoryDeleted();
            }

            if (reader.isHideMessagesSet()) {
                chat.hideMessages = reader.isHideMessages();

                host.onHideMessagesChanged();
            }

            if (reader.isHistoryDurationSet()) {
                chat.historyDuration = reader.getHistoryDuration();
            }

            if (reader.isNameSet()) {
                contact.name = reader.getName();

                chatView.setTitle(contact.name);
            }

            if (reader.isAvatarSet()) {
                Avatar avatar = reader.getAvatar();

                contact.setAvatar(avatar);
            }

            if (reader.isNameSet() || reader.isAvatarSet()) {
                chatView.setAvatarContact(contact);
            }
        }
    }

    @Subscribe
    public void onEvent(CallListener state) {
        refreshVoipEnabled();
    }

    /**
     * Runs the handshake check, and any host callback it triggers, on the main thread.
     */
    @Subscribe
    public void onEvent(FileChannelRequest state) {
        if (state.getChat().id == chat.id) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateHandshakeState();
                }
            });
        }
    }

    /**
     * Marks the transfer handled for this chat; a received handshake request also opens the
     * verification screen.
     */
    @Subscribe
    public void onEvent(FileTransferState transfer) {
        if (transfer.getId() == chat.id) {
            transfer.setHandled(true);

            refreshCallEnabled();

            if (transfer.getHandshakeStep() == HandshakeStep.REQUEST_RECEIVED) {
                openVerification();
            }
        }
    }

    @Subscribe
    public void onEvent(AttachmentFileRequest attachment) {
        long chatId = attachment.getId();

        if (chatId == chat.id) {
            refreshVerificationLevel();
        }
    }

    /**
     * Calls are enabled only when a manager exists and reports call support.
     */
    private void refreshVoipEnabled() {
        boolean enabled = voipManager != null && voipManager.isCallSupported();

        chatView.setCallEnabled(enabled);
    }

    @Subscribe
    public void onEvent(DialogLoadEvent event) {
        if (event.isSucceeded()) {
            RippleOverlay dialog = event.getResult();

            if (dialog != null) {
                setActiveDialog(dialog);
            }
        } else if (event.hasError()) {
            event.printError();
        }
    }

    private void onVerificationChanged(ChatLevel level) {}

    /**
     * The previous overlay is hidden and detached so only the current one reports visibility to
     * the host; the new one animates out of the lock view.
     */
    private void setActiveDialog(RippleOverlay dialog) {
        if (activeDialog != null) {
            activeDialog.hide();
            activeDialog.setListener(null);
        }

        activeDialog = dialog;
        activeDialog.setListener(overlayListener);
        activeDialog.animateFrom(chatView.getLockView());
        activeDialog.show();
    }

    /**
     * Maps unknown, unverified and verified identity to LEVEL1, LEVEL2 and LEVEL3; any other
     * status throws.
     */
    private static ChatLevel toVerificationLevel(IdentityStatus identityStatus) {
        ChatLevel level;

        switch (identityStatus) {
            case IDENTITY_UNKNOWN:
                level = ChatLevel.LEVEL1;

                break;

            case IDENTITY_UNVERIFIED:
                level = ChatLevel.LEVEL2;

                break;

            case IDENTITY_VERIFIED:
                level = ChatLevel.LEVEL3;

                break;

            default:
                throw new IllegalArgumentException("unknown verification status");
        }

        return level;
    }

    @Override
    public boolean isHandshakeInProgress() {
        return handshakeInProgress;
    }

    @Override
    public boolean isOverlayShowing() {
        return activeDialog != null && activeDialog.isShowing();
    }

    /**
     * Callbacks for the header's avatar, lock and call buttons.
     */
    private final ChatHeader.ChatHeaderListener actionListener = new ChatHeader.ChatHeaderListener() {
        @Override
        public void onAvatarClick() {
            new ContactInfoActivity.ContactInfoIntentBuilder(activity, contact.id)
                    .setHideOpenChatButton(true)
                    .startForResult(RequestCodes.CONTACT_INFO);
        }

        @Override
        public void onLockClick() {
            openVerification();
        }

        // Without call support a message is shown; during a call with this contact its screen is
        // reopened, a call with someone else gives a toast, and otherwise the user confirms a new
        // call.
        @Override
        public void onCallClick() {
            VoipCallController manager = Preconditions.checkNotNull(voipManager);

            if (manager.isCallSupported()) {
                if (manager.isCallInProgress()) {
                    String callId = manager.findCallId(contact.jid);

                    if (callId != null) {
                        manager.showCallScreen(activity, callId);
                    } else {
                        ActivityNavigator.showToast(activity,
                                R.string.sf__chat_active_call_exists_toast);
                    }
                } else {
                    confirmCall();
                }
            } else {
                ActivityNavigator.showMessage(activity,
                        R.string.sf__chat_voip_not_registered);
            }
        }
    };

    /**
     * Puts the contact's name in place of the {name} placeholder in the confirmation text.
     */
    private void confirmCall() {
        String message = activity.getString(R.string.sf__chat_confirm_make_call)
                .replace("{name}", contact.name);

        Dialogs.showYesNoDialog(activity, message, new Dialogs.DecisionDialogListener() {
            @Override
            public void onAccepted() {
                startVoipCall();
            }
        });
    }

    /**
     * Without the audio permission it requests it, and handlePermissionResult calls back here once
     * it is granted; a null call id opens no screen.
     */
    private void startVoipCall() {
        VoipCallController manager = Preconditions.checkNotNull(voipManager);

        int result = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);

        if (result == PackageManager.PERMISSION_GRANTED) {
            String callId = manager.makeCall(contact.jid);

            if (callId != null) {
                manager.showCallScreen(activity, callId);
            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RequestCodes.RECORD_AUDIO);
        }
    }

    private final RippleOverlay.Listener overlayListener = new RippleOverlay.Listener() {
        @Override
        public void onShow(RippleOverlay overlay) {
            host.onOverlayVisibilityChanged();
        }

        @Override
        public void onHide(RippleOverlay overlay) {
            host.onOverlayVisibilityChanged();
        }
    };

    /**
     * The verifier is reset before the verification screen is opened for this chat.
     */
    private void openVerification() {
        verifier.reset();

        Intent intent = new Intent(activity, ContactVerificationActivity.class);
        intent.putExtra("chat", chat);

        activity.startActivity(intent);
    }

    @Subscribe
    public void onEvent(ContactsLoadEvent event) {
        if (event.isSucceeded()) {
            Collection<ChatMember> contacts = event.requireResult();

            loadMemberStatuses(contacts);
        } else if (event.hasError()) {
            event.printError();
        }
    }

    /**
     * Member updates for this chat are counted only once the chat has a key.
     */
    @Subscribe
    public void onEvent(MemberListSnapshot snapshot) {
        if (snapshot.getId() == chat.id) {
            if (chat.key != null) {
                loadMemberStatuses(snapshot.getMembers());
            }
        }
    }

    /**
     * Example: members {local user, A, B} give memberCount 2 before the host is told and the
     * session load starts.
     */
    private void loadMemberStatuses(Collection<ChatMember> contacts) {
        final long localUserId = app.requireSession().getUserId();

        // counts members other than the local user
        memberCount = CollectionUtils.countMatching(contacts, new Predicate<ChatMember>() {
            @Override
            public boolean apply(ChatMember member) {
                return member.userId != localUserId;
            }
        });

        host.onMembersChanged();

        Task<List<SecureSession>> loadTask = loadAccountStates(contacts);

        host.getProgressHelper().execute(loadTask, new StatusLoadEvent());
    }

    /**
     * The session list is not used here; only errors are printed.
     */
    @Subscribe
    public void onEvent(StatusLoadEvent event) {
        if (event.hasError()) {
            event.printError();
        }
    }

    /**
     * Runs on the executor; each member's session is fetched or created and its handshake started
     * if inactive. A member whose session throws is printed and skipped, so the list can be
     * shorter than the member collection.
     */
    private Task<List<SecureSession>> loadAccountStates(final Collection<ChatMember> contacts) {
        return Tasks.runCallable(app.getExecutor(), new Callable<List<SecureSession>>() {
            @Override
            public List<SecureSession> call() throws Exception {
                SessionManager manager = app.getSecureSessions();

                ArrayList<SecureSession> result = new ArrayList<>(contacts.size());

                for (ChatMember member : contacts) {
                    try {
                        SecureSession session = manager.getOrCreateSession(member.guid);

                        result.add(session);

                        if (session.getState() == SessionState.INACTIVE) {
                            session.startHandshake();
                        }
                    } catch (SecureSession.SessionException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }
        });
    }
}
