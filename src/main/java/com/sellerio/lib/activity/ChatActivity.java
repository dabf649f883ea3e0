package com.sellerio.lib.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.eventbus.ThreadMode;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.AttachmentPickerDialog;
import com.sellerio.lib.activity.chat.AttachmentUris;
import com.sellerio.lib.activity.chat.ChatHeader;
import com.sellerio.lib.activity.chat.ChatListController;
import com.sellerio.lib.activity.chat.ChatMessageHandler;
import com.sellerio.lib.activity.chat.ContactCache;
import com.sellerio.lib.activity.chat.DeleteMessageDialog;
import com.sellerio.lib.activity.chat.GroupChatController;
import com.sellerio.lib.activity.chat.SelfDestructDialog;
import com.sellerio.lib.activity.chat.UserChatController;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.activity.chat.ui.MessageInputPanel;
import com.sellerio.lib.androidex.ActivityLauncher;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.chatstate.TypingTracker;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.AttachmentLoader;
import com.sellerio.lib.message.MessageDispatcher;
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MessageUtils;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.model.ContextDataRequest;
import com.sellerio.lib.model.ContextRequest;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.model.FlaggedRequest;
import com.sellerio.lib.model.ImageFileRequest;
import com.sellerio.lib.model.MessageDataHolder;
import com.sellerio.lib.model.MessageHolder;
import com.sellerio.lib.model.MessageRequestC;
import com.sellerio.lib.model.NamedMessageRequest;
import com.sellerio.lib.model.PresenceRequest;
import com.sellerio.lib.model.ReadReceiptRequest;
import com.sellerio.lib.model.ResolvedUriRequest;
import com.sellerio.lib.model.SeenRequest;
import com.sellerio.lib.model.TimestampedLabel;
import com.sellerio.lib.model.VideoFileRequest;
import com.sellerio.lib.util.CancellableTaskHolder;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SchemeUtils;
import com.sellerio.lib.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;

/**
 * Everything here revolves around the single Chat held in the chat field; incoming events for
 * other chats are dropped by belongsToChat.
 */
public class ChatActivity extends AuthenticatedActivity {

    /**
     * Builds the launch intent through ActivityLauncher requirements. Exactly one of user or group
     * must be set on a builder. The second and third requirements carry isSatisfied and prepare
     * hooks for data the caller has not given the builder.
     */
    public static class ChatIntentBuilder extends ActivityLauncher {
        private Chat chat;
        private User user;
        private Group group;
        private ArrayList<com.sellerio.lib.message2.Message> messages;
        private Message focusMessage;

        /**
         * Null means the caller did not give an id, so the third requirement's prepare looks it
         * up; 0 after that lookup means there is no first new message.
         */
        private Long firstNewMessageId;
        private Message firstNewMessage;

        public ChatIntentBuilder(Context context) {
            super(context, ChatActivity.class);
        }

        /**
         * The user takes priority over the group: withTarget(chat, u, g) calls withUserAndChat(u,
         * chat) and ignores g. If both are null, IllegalArgumentException is thrown.
         */
        public ChatIntentBuilder withTarget(Chat chat, User user, Group group) {
            if (user != null) {
                return withUserAndChat(user, chat);
            }
            else if (group != null) {
                return withGroupAndChat(group, chat);
            }
            else {
                throw new IllegalArgumentException();
            }
        }

        public ChatIntentBuilder withUser(User user) {
            return withUserAndChat(user, null);
        }

        /**
         * checkState reads this builder's group field, so calling this after withGroup fails, and
         * user and group stay mutually exclusive. A null chat is allowed and is resolved later by
         * the second requirement.
         */
        public ChatIntentBuilder withUserAndChat(User user, Chat chat) {
            Preconditions.checkState(group == null);
            this.user = Preconditions.checkNotNull(user);
            this.chat = chat;
            return this;
        }

        public ChatIntentBuilder withGroup(Group group) {
            return withGroupAndChat(group, null);
        }

        /**
         * Mirror of withUserAndChat: it fails if a user was already set and requires a non-null
         * group.
         */
        public ChatIntentBuilder withGroupAndChat(Group group, Chat chat) {
            Preconditions.checkState(user == null);
            this.group = Preconditions.checkNotNull(group);
            this.chat = chat;
            return this;
        }

        /**
         * Forwarded payloads go into the "messages_data" extra, and the activity sends them once
         * through sendForwardedMessages.
         */
        public ChatIntentBuilder withMessages(ArrayList<com.sellerio.lib.message2.Message> messages) {
            this.messages = messages;
            return this;
        }

        public ChatIntentBuilder withFocusMessage(Message message) {
            this.focusMessage = message;
            return this;
        }

        public ChatIntentBuilder withFirstNewMessageId(Long id) {
            this.firstNewMessageId = id;
            return this;
        }

        /**
         * The three requirements, in order: target and optional extras; the chat; the first new
         * message. The first apply throws IllegalStateException if neither user nor group was set.
         * The last requirement's isSatisfied always returns false, so it never reports itself as
         * met.
         */
        @Override
        protected void addRequirements(LaunchRequirements requirements) {
            requirements
                    .add(new LaunchRequirement() {
                        @Override
                        protected void apply(Intent intent) {
                            if (user != null) {
                                intent.putExtra("user", user);
                            }
                            else if (group != null) {
                                intent.putExtra("group", group);
                            }
                            else {
                                throw new IllegalStateException();
                            }

                            if (messages != null) {
                                intent.putExtra("messages_data", messages);
                            }

                            if (focusMessage != null) {
                                intent.putExtra("focus_message", focusMessage);
                            }
                        }
                    })
                    .add(new LaunchRequirement() {
                        @Override
                        protected boolean isSatisfied() {
                            return chat != null;
                        }

                        @Override
                        protected void prepare() {
                            // For a user, the OTR status manager finds or creates the chat by user
                            // id. For a group, the DAO looks the chat up by group id. The else
                            // branch dereferences group, so it relies on a group having been set
                            // whenever user is null.
                            CoreManager core = CoreManager.getInstance();
                            if (user != null) {
                                chat = core.getOtrStatusManager().findOrCreateChat(user.id);
                            }
                            else {
                                ChatDao chatDao = core.getChatDao();
                                chat = chatDao.getByGroupId(group.id);
                            }
                        }

                        @Override
                        protected void apply(Intent intent) {
                            intent.putExtra("chat", chat);
                        }
                    })
                    .add(new LaunchRequirement() {
                        @Override
                        protected boolean isSatisfied() {
                            return false;
                        }

                        @Override
                        protected void prepare() {
                            CoreManager core = CoreManager.getInstance();
                            // Reads chat.id, so it depends on the chat resolved by the previous
                            // requirement. Example: a favorite entry with firstNewMsgId 42 gives
                            // id 42, and message 42 is fetched from the store. No favorite entry,
                            // or a null id, gives 0L, so nothing is fetched and apply adds no
                            // extra.
                            if (firstNewMessageId == null) {
                                FavoriteChat favoriteChat = core.getChatLoader().findFavoriteChat(chat.id);
                                firstNewMessageId = favoriteChat != null && favoriteChat.firstNewMsgId != null ?
                                        favoriteChat.firstNewMsgId : 0L;
                            }

                            if (firstNewMessageId > 0) {
                                MessageStore messageStore = core.getMessageStore();
                                // The store result is cast to Message, and apply only writes the
                                // "first_new_message" extra when it is non-null.
                                firstNewMessage = (Message) messageStore.findById(firstNewMessageId);
                            }
                        }

                        @Override
                        protected void apply(Intent intent) {
                            if (firstNewMessage != null) {
                                intent.putExtra("first_new_message", firstNewMessage);
                            }
                        }
                    });
        }
    }

    /**
     * Lets performBack replay the right navigation after a pending retry task: SYSTEM_BACK_PRESSED
     * finishes the activity, and TITLE_BACK_PRESSED navigates up from the same task.
     */
    private enum BackAction {
        SYSTEM_BACK_PRESSED,
        TITLE_BACK_PRESSED
    }

    /**
     * Result object handed to dialogManager together with the retry task in handleBackAction. The
     * activity's onEvent(BackEvent) subscriber reads action from it to decide where to go.
     */
    private static class BackEvent extends TaskResult<Void> {
        public final BackAction action;

        public BackEvent(BackAction action) {
            this.action = Preconditions.checkNotNull(action);
        }
    }

    private View progressView;
    private MessageInputPanel footer;
    private AttachmentLoader attachmentLoader;
    private ChatListController messageList;
    private GestureDetector gestureDetector;
    private AvatarManager avatarLoader;
    private ChatMessageHandler chatController;
    private ChatHeader toolbarHelper;

    /**
     * Attachment waiting for the write-storage permission grant. It is saved and restored, so a
     * recreated activity can still start the download in onRequestPermissionsResult.
     */
    private FileAttachment pendingDownload;

    /**
     * Message currently opened in a viewer activity. The next field holds the result code that
     * counts as having read it, where null means any result code counts.
     */
    private Message viewerMessage;
    private Integer viewerAcceptableResult;
    /**
     * Extras from the attachment picker, kept until handleActivityResult needs them to resolve the
     * picked file URI.
     */
    private AttachmentUris pendingAttachment;

    private Chat chat;
    private CoreManager core;
    private EventBus eventBus;
    private MessageDispatcher messageService;
    private TypingTracker typingTracker;
    private ProgressHelper dialogManager;

    /**
     * True only for the duration of super.restoreState, so any onMessageTextChanged fired then
     * neither sends a typing notice nor rewrites the draft.
     */
    private boolean restoringState;
    /**
     * Set when the list asks for a refresh and cleared when the list changes; updateListVisibility
     * uses it to choose between the list and the progress view.
     */
    private boolean blocked;

    /**
     * Runs on the core executor. When remote deletion is chosen, editMessage is called first;
     * removeMessage then runs in every case, so a local-only delete just skips the edit.
     */
    private final DeleteMessageDialog.DeleteMessageListener deleteListener = new DeleteMessageDialog.DeleteMessageListener() {
        @Override
        public void onDeleteConfirmed(final Message message, final boolean deleteRemote) {
            core.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (deleteRemote) {
                        messageService.editMessage(message);
                    }
                    messageService.removeMessage(message);
                }
            });
        }
    };
    /**
     * Bridges footer input to typing notices, the per-chat draft cache, sending and the picker and
     * timer dialogs.
     */
    private final MessageInputPanel.InputListener footerListener = new MessageInputPanel.InputListener() {
        @Override
        public void onMessageTextChanged(String text) {
            if (!restoringState) {
                // A typing notice needs the chat key, which the TimestampedLabel handler fills in.
                // Without a key, only the draft is cached, under chat.id, so setupContent can
                // restore it.
                if (chat.key != null) {
                    typingTracker.sendTyping(chat.id, chat.key);
                }
                core.getValueCache().getOrCreate(chat.id).setValue(text);
            }
        }

        @Override
        public void onSendText(String text) {
            // Clears the cached draft before sending so that reopening the chat does not bring
            // back text that was already sent.
            core.getValueCache().getOrCreate(chat.id).setValue(null);
            TextPayload message = attachmentLoader.createText(text);
            sendAttachment(message);
        }

        @Override
        public void onMediaPicked(Uri uri) {
            try {
                // Any failure while loading the picked media is printed and shown as a generic
                // error, and nothing is sent.
                DocumentAttachment doc = attachmentLoader.loadFromUri(uri);
                sendAttachment(doc);
            }
            catch (Exception e) {
                e.printStackTrace();
                ActivityNavigator.showUnexpectedError(ChatActivity.this);
            }
        }

        @Override
        public void onAttachClick() {
            // getOrCreate by tag plus the isAdded check stop a second tap from stacking another
            // picker; setupContent also reattaches the listener after recreation.
            AttachmentPickerDialog fragment = AttachmentPickerDialog.getOrCreate(ChatActivity.this, "choose-attachment");
            if (!fragment.isAdded()) {
                fragment.setListener(attachmentListener);
                fragment.show(getFragmentManager(), "choose-attachment");
            }
        }

        @Override
        public void onTimerClick() {
            SelfDestructDialog fragment = SelfDestructDialog.getOrCreate(ChatActivity.this, "destruction-timeout");
            if (!fragment.isAdded()) {
                fragment.setListener(timeoutListener);
                // Preselects the chat's current timeout so the dialog opens on the active value.
                fragment.selectTimeout(chat.destructionTimeout);
                fragment.show(getFragmentManager(), "destruction-timeout");
            }
        }

        @Override
        public void onRecordClick() {
            // The grant arrives in onRequestPermissionsResult. That method hands any code other
            // than write-storage to the chat controller.
            ActivityCompat.requestPermissions(ChatActivity.this, new String[] { Manifest.permission.RECORD_AUDIO }, RequestCodes.REQUEST_RECORD_AUDIO);
        }

    };
    /**
     * Receives list events: swipes, reloads, refresh requests and taps on messages.
     */
    private final ChatListController.ChatListCallbacks listListener = new ChatListController.ChatListCallbacks() {
        @Override
        public void onItemSwiped(View view) {
            // Registering the list only around showContextMenuForChild lets a swipe open the
            // per-message menu. Unregistering right after removes the long-press trigger that
            // registerForContextMenu installs.
            ListView listView = (ListView)messageList.getView();
            registerForContextMenu(listView);
            listView.showContextMenuForChild(view);
            unregisterForContextMenu(listView);
        }

        @Override
        public void onListChanged() {
            // Clears blocked and tries the forwarded messages again. setupContent may have skipped
            // them when isSendingEnabled or canLoadMore was false at that point. The extra is
            // removed after a send, so later list changes do not resend.
            blocked = false;
            updateListVisibility();
            sendForwardedMessages();
        }

        @Override
        public void onRefreshRequested() {
            blocked = true;
            updateListVisibility();
        }

        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onMessageOpened(final Message message) {
            // Resending happens only after the user accepts the yes/no prompt; declining does
            // nothing.
            Dialogs.showYesNoDialog(ChatActivity.this, R.string.sf__chat_retry_send_message_confirm, new Dialogs.DecisionDialogListener() {
                @Override
                public void onAccepted() {
                    resendMessage(message);
                }
            });
        }

    };

    /**
     * Taps outside the footer hide the keyboard. Returning false leaves the tap unconsumed, and
     * dispatchTouchEvent ignores the detector's result anyway.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (!ViewUtils.isTouchInView(event, footer.getView())) {
                footer.hideKeyboard();
            }
            return false;
        }
    };
    private final SelfDestructDialog.SelfDestructListener timeoutListener = new SelfDestructDialog.SelfDestructListener() {
        @Override
        public void onTimeoutSelected(final long timeout) {
            // The footer shows the selection every time, but the chat is changed and persisted
            // only when the value differs. Picking the current timeout again skips the database
            // write.
            footer.setDestructionTimer(timeout);

            if (chat.destructionTimeout != timeout) {
                chat.destructionTimeout = timeout;
                core.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatDao dao = core.getChatDao();
                        // Runs on the executor and updates only the destruction_timeout column of
                        // the chat row.
                        dao.updateColumns(chat, new String[] { "destruction_timeout" });
                    }
                });
            }
        }
    };
    /**
     * Lets the list open messages in other activities; canSend uses the same rule as the footer.
     */
    private final ChatListController.ChatActionListener intentListener = new ChatListController.ChatActionListener() {
        @Override
        public boolean canSend() {
            return isSendingEnabled();
        }

        @Override
        public void onSend(Intent intent, Message message, Integer acceptableResult) {
            // Stored before startActivityForResult so handleActivityResult can judge the returned
            // code; both values also survive recreation through saveState.
            viewerMessage = Preconditions.checkNotNull(message);
            viewerAcceptableResult = acceptableResult;

            // The tracker is told to expect a result before the viewer starts, and the picker
            // below does the same.
            core.getActivityTracker().markExpectingResult();
            startActivityForResult(intent, RequestCodes.REQUEST_VIEW_MESSAGE);
        }
    };

    /**
     * Cached result of chatController.hasMembers: null means unknown, and only an explicit false
     * disables sending. onMembersChanged is the only code that writes it.
     */
    private Boolean contactActive = null;
    private final AttachmentPickerDialog.AttachmentPickerListener attachmentListener = new AttachmentPickerDialog.AttachmentPickerListener() {
        @Override
        public void onAttachmentPicked(Intent intent, AttachmentUris extras) {
            // Kept until the picker returns, because AttachmentPickerDialog.resolveResult needs it
            // to produce the file URI.
            pendingAttachment = extras;

            core.getActivityTracker().markExpectingResult();
            startActivityForResult(intent, RequestCodes.REQUEST_PICK_ATTACHMENT);
        }
    };

    /**
     * Matches on chat id only; every per-message handler below except the message-deleted one uses
     * it to drop events for other chats.
     */
    private boolean belongsToChat(Message message) {
        return message.chatId == chat.id;
    }

    /**
     * A separate subscriber object, so these events arrive from prepareStart until
     * tearDownContent. That is a wider window than the activity's own registration.
     */
    private final Object eventSubscriber = new Object() {
        @Subscribe
        public void onEvent(NamedMessageRequest event) {
            Message message = event.getMessage();
            if (belongsToChat(message)) {
                // markSent is called for any message of this chat. An error is shown only for the
                // two failure statuses, and only while the activity is active.
                event.markSent();

                messageList.updateMessage(message);

                boolean failed = "delivery_failed".equals(message.status) || "prepare_failed".equals(message.status);
                if (failed && isActive()) {
                    String text = chatController.getNotSentMessage();
                    ActivityNavigator.showError(ChatActivity.this, text);
                }
            }
        }

        @Subscribe
        public void onEvent(MessageRequestC event) {
            Message message = event.getMessage();
            if (belongsToChat(message)) {
                messageList.updateMessage(message);
            }
        }

        @Subscribe
        public void onEvent(PresenceRequest event) {
            Message message = event.getMessage();
            if (belongsToChat(message)) {
                messageList.updateSwipeState(message);
            }
        }

        // Filters by message type rather than by chat. Any message-deleted message is animated
        // out, and the list item is updated once the animation's callback runs.
        @Subscribe
        public void onEvent(MessageHolder event) {
            final Message message = event.getMessage();
            if ("message-deleted".equals(message.getType())) {
                messageList.animateRemoval(message, new Runnable() {
                    @Override
                    public void run() {
                        messageList.updateMessage(message);
                    }
                });
            }
        }

        @Subscribe
        public void onEvent(MessageDataHolder event) {
            Message message = event.getMessage();
            if (belongsToChat(message)) {
                Progress data = event.getData();
                messageList.updateMessageStatus(message, data);
            }
        }

        @Subscribe
        public void onEvent(ContextDataRequest event) {
            // Progress updates are matched by attachment URI, not by message, so they apply to
            // whichever list item uses that URI.
            Progress data = event.getData();
            Uri uri = event.getUri();
            messageList.updateAttachment(uri, data);
        }

        @Subscribe
        public void onEvent(FlaggedRequest event) {
            Uri uri = event.getUri();
            // Clears the progress for the URI. The error and markFlagged happen only while the
            // list is attached, so a detached screen leaves the event unflagged.
            messageList.updateAttachment(uri, (Progress)null);

            if (messageList.isAttached()) {
                ActivityNavigator.showError(ChatActivity.this, R.string.sf__file_download_error);
                event.markFlagged();
            }
        }

        @Subscribe
        public void onEvent(ResolvedUriRequest event) {
            Uri uri = event.getUri();

            messageList.updateAttachment(uri, (Progress)null);

            if (messageList.isAttached()) {
                // While attached, the event is marked resolved and the URI is swapped in the list.
                // The success notice appears only when no list item was updated and the transfer's
                // flag is set.
                event.markUriResolved();

                Uri resolvedUri = event.getResolvedUri();
                boolean updated = messageList.replaceUri(uri, resolvedUri);

                ContactTransferRequest transfer = event.getRequest();
                if (!updated && transfer.getFlag()) {
                    ActivityNavigator.showError(ChatActivity.this, R.string.sf__file_download_success);
                }
            }
        }

        @Subscribe
        public void onEvent(ContextRequest event) {
            Uri uri = event.getUri();
            messageList.updateAttachment(uri, (Progress)null);
        }

        // Delivered on the main thread. The adapter is refreshed only on a transition into or out
        // of SessionState.ACTIVE for this chat; changes between other states leave it alone.
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(FileChannelRequest event) {
            Chat file = event.getChat();
            if (file.id == chat.id) {
                SessionState otrStatus = file.getOtrStatus();
                if (otrStatus == SessionState.ACTIVE
                        || event.getPreviousStatus() == SessionState.ACTIVE) {
                    messageList.refreshAdapter();
                }
            }
        }

        @Subscribe
        public void onEvent(TimestampedLabel event) {
            // The event's timestamp is compared with chat.id, and the label becomes chat.key,
            // which the typing notice in footerListener requires.
            if (event.getTimestamp() == chat.id) {
                chat.key = event.getLabel();
            }
        }
    };

    public ChatActivity() {
    }

    /**
     * Order matters here. Core services come first, then the chat, which the list, host and footer
     * all need. Recreated dialogs get their listeners back next, then the controllers are built,
     * then the draft is restored. The unsent-message retry, forwarded messages and the
     * ImageFileRequest post follow.
     */
    @Override
    protected void setupContent(final Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.sf__chat_activity);

        core = CoreManager.getInstance();
        eventBus = core.getEventBus();
        messageService = core.getMessageDispatcher();
        typingTracker = core.getTypingTracker();

        gestureDetector = new GestureDetector(this, gestureListener);
        attachmentLoader = new AttachmentLoader(this);
        avatarLoader = new AvatarManager();
        dialogManager = new ProgressHelper(this);

        ActionBar actionBar = getActionBarCompat();
        toolbarHelper = new ChatHeader(this, actionBar, avatarLoader);

        Intent intent = getIntent();
        // The saved copy wins over the intent because this activity changes chat fields
        // (destructionTimeout, key) after launch; a missing chat in both fails fast.
        chat = savedInstanceState != null ? (Chat) savedInstanceState.getParcelable("chat") :
                (Chat) intent.getParcelableExtra("chat");
        chat = Preconditions.checkNotNull(chat);

        SelfDestructDialog timeoutFragment = SelfDestructDialog.findFragment(this, "destruction-timeout");
        if (timeoutFragment != null) {
            timeoutFragment.setListener(timeoutListener);
        }

        DeleteMessageDialog deleteFragment = DeleteMessageDialog.findFragment(this, "delete-message");
        if (deleteFragment != null) {
            deleteFragment.setConfirmListener(deleteListener);
        }
        // Unlike the two dialogs above, the picker is fetched or created unconditionally so its
        // listener is always set.
        AttachmentPickerDialog.getOrCreate(this, "choose-attachment").setListener(attachmentListener);

        ListView list = (ListView)findViewById(R.id.list);
        LoaderManager loaderManager = getLoaderManager();
        final ContactCache state = new ContactCache();
        // One ContactCache instance is shared by the list controller and the host adapter.
        messageList = new ChatListController(chat.id, list, intentListener, this, loaderManager, state, avatarLoader, listListener);
        ChatHostAdapter host = new ChatHostAdapter(chat, state, toolbarHelper, messageList);
        Bundle contextState = savedInstanceState != null ? savedInstanceState.getBundle("context") : null;
        // Built after messageList because the host adapter holds it. onRestoreState receives null
        // on a fresh start.
        this.chatController = createChatController(intent, host);
        this.chatController.onRestoreState(contextState);

        progressView = findViewById(R.id.progress);
        ViewGroup footerView = (ViewGroup)findViewById(R.id.footer);
        footer = new MessageInputPanel(footerView, footerListener);
        // The timer shows the chat's stored timeout before the user touches it.
        footer.setDestructionTimer(chat.destructionTimeout);

        String draftMessage = core.getValueCache().getOrCreate(chat.id).getValue();
        if (!TextUtils.isEmpty(draftMessage)) {
            footer.setMessageText(draftMessage);
        }

        // A non-null task from retryIfUnsent becomes the cancellable startup task; null means
        // nothing is waiting.
        Task teardownTask = this.chatController.retryIfUnsent();
        if (teardownTask != null) {
            setStartupTask(new CancellableTaskHolder<Void>(teardownTask));
        }

        sendForwardedMessages();

        MainThread.postEvent(new ImageFileRequest(chat));
    }

    /**
     * Applies the theme to the toolbar, header, footer and list. It dereferences footer and
     * messageList, which setupContent creates.
     */
    @Override
    protected void setAccount(ThemeColorizer accountProvider) {
        super.setAccount(accountProvider);
        setToolbarColor(accountProvider.getPrimaryColor());
        toolbarHelper.setChatInfo(accountProvider);
        footer.bindStyle(accountProvider);
        messageList.setDataSource(accountProvider);
    }

    /**
     * The "user" extra wins over "group". If neither is present, IllegalArgumentException is
     * thrown, matching the builder's rule that one target is required.
     */
    private static ChatMessageHandler createChatController(Intent intent, ChatMessageHandler.ChatMessageHost host) {
        User user = intent.getParcelableExtra("user");
        ChatMessageHandler result;
        if (user != null) {
            result = new UserChatController(host, user);
        }
        else {
            Group group = intent.getParcelableExtra("group");
            if (group != null) {
                result = new GroupChatController(host, group);
            }
            else {
                throw new IllegalArgumentException("invalid arguments");
            }
        }
        return result;
    }

    @Override
    protected void prepareStart() {
        super.prepareStart();

        // Highlighting and initial scroll happen only when canLoadMore is false and the start is
        // not a configuration change. The focus message falls back to the first new message, and
        // may be null if neither extra was set.
        if (!messageList.canLoadMore()) {
            if (!isChangingConfiguration()) {
                Intent intent = getIntent();
                Message lastRead = intent.getParcelableExtra("first_new_message");
                messageList.setHighlightedId(lastRead != null ? Long.valueOf(lastRead.id) : null);

                Message focusMessage = intent.getParcelableExtra("focus_message");
                if (focusMessage == null) {
                    focusMessage = lastRead;
                }
                messageList.scrollToMessage(focusMessage);
            }
        }

        // This is paired with the unregister in tearDownContent. The activity itself is registered
        // separately for the duration of onContentShown and onContentHidden.
        eventBus.register(eventSubscriber);
    }

    @Override
    protected void tearDownContent() {
        // messageList.destroy is skipped during configuration changes, and eventSubscriber is
        // unregistered before the superclass teardown runs.
        chatController.onStart();
        if (!isChangingConfigurations()) {
            messageList.destroy();
        }
        eventBus.unregister(eventSubscriber);
        super.tearDownContent();
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();

        // Activates the controller first, then configures and attaches the list, resumes the
        // footer and avatars, and refreshes the footer state.
        chatController.activate();

        boolean hide = chat.isHideMessagesEnabled();
        // Selection mode follows the chat's hide-messages setting;
        // ChatHostAdapter.onHideMessagesChanged repeats this when the setting changes.
        messageList.setSelectionMode(hide);
        messageList.attach();

        footer.onResume();
        avatarLoader.start();
        updateFooterEnabled();
        updateFooterText();

        if (!isChangingConfiguration()) {
            // Any selection left over is finished, except across a configuration change.
            messageList.finishSelection();
        }

        // The activity itself receives BackEvent, ReadReceiptRequest and SeenRequest only while it
        // is in this state. The matching unregister is in onContentHidden.
        eventBus.register(this);
        dialogManager.begin(this);
        // Showing the chat cancels its pending notification, keyed by chat id.
        core.getChatNotifier().cancelChatNotification(chat.id);

        MainThread.postEvent(new VideoFileRequest(chat));
    }

    /**
     * Teardown runs in roughly the reverse order of onContentShown.
     */
    @Override
    protected void onContentHidden() {
        dialogManager.end(this);
        eventBus.unregister(this);

        messageList.detach();
        footer.onPause();
        avatarLoader.stop();

        chatController.deactivate();
        super.onContentHidden();
    }

    @Override
    protected void saveState(Bundle outState) {
        // The keys here must match those read in setupContent ("chat", "context") and restoreState
        // (the rest).
        super.saveState(outState);

        outState.putParcelable("chat", chat);
        outState.putParcelable("file_to_download", pendingDownload);
        outState.putParcelable("viewer_message", viewerMessage);
        outState.putParcelable("attachment_extras", pendingAttachment);
        outState.putSerializable("viewer_acceptable_result", viewerAcceptableResult);
        outState.putParcelable("context", chatController.getSavedState());
        outState.putParcelable("list", messageList.saveState());
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The chat controller gets first refusal. A cancelled picker does nothing, and a
        // successful pick with no resolvable URI is logged and reported.
        if (!chatController.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == RequestCodes.REQUEST_PICK_ATTACHMENT) {
                if (resultCode == RESULT_OK) {
                    Uri fileUri = AttachmentPickerDialog.resolveResult(this, data, pendingAttachment);
                    if (fileUri != null) {
                        loadFileAsync(fileUri);
                    }
                    else {
                        Log.e("SF", "onActivityResultEx: mPhotoFileUri is null");
                        ActivityNavigator.showUnexpectedError(this);
                    }
                }
            }
            else if (requestCode == RequestCodes.REQUEST_VIEW_MESSAGE) {
                // Throttling applies only to a message that was unread when opened. Example: an
                // acceptable result of RESULT_OK with a user who backs out returning
                // RESULT_CANCELED means no throttle, while a null acceptable result accepts any
                // code.
                if (viewerMessage != null
                        && "in_unread".equals(viewerMessage.readStatus)) {
                    if (viewerAcceptableResult == null || viewerAcceptableResult == resultCode) {
                        messageService.throttle(viewerMessage.id);
                    }
                }
            }
            else {
                super.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial leaves pendingDownload set, and a grant
        // retries saveFile with it.
        if (requestCode == RequestCodes.REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload != null) {
                    saveFile(pendingDownload);
                }
            }
        }
        else {
            if (!chatController.handlePermissionResult(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // The flag brackets the superclass restore so footer text callbacks fired during it are
        // ignored; see footerListener.
        restoringState = true;
        super.restoreState(savedInstanceState);
        restoringState = false;

        // The list state may be absent, in which case the list keeps what it loaded. The remaining
        // fields mirror saveState.
        ChatListController.ChatListState state =
                (ChatListController.ChatListState)savedInstanceState.getParcelable("list");
        if (state != null) {
            messageList.restoreState(state);
        }

        pendingDownload = (FileAttachment)savedInstanceState.getParcelable("file_to_download");
        viewerMessage = (Message)savedInstanceState.getParcelable("viewer_message");
        pendingAttachment = (AttachmentUris)savedInstanceState.getParcelable("attachment_extras");
        viewerAcceptableResult = (Integer)savedInstanceState.getSerializable("viewer_acceptable_result");
    }

    @Override
    public void handleBackPressed() {
        handleBackAction(BackAction.SYSTEM_BACK_PRESSED);
    }

    private void handleBackAction(BackAction action) {
        // While a BackEvent task is already running, further presses are ignored. If
        // retryIfScheduled returns a task, it runs behind a non-cancellable loading dialog and
        // navigation waits for onEvent(BackEvent); if it returns null, navigation happens at once.
        if (!dialogManager.hasTask(BackEvent.class)) {
            Task task = chatController.retryIfScheduled();
            if (task != null) {
                BackEvent event = new BackEvent(action);
                dialogManager
                        .prepare(task, event)
                        .setCancelable(false)
                        .setMessage(R.string.sf__Loading)
                        .execute();
            }
            else {
                performBack(action);
            }
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(BackEvent event) {
        // Errors are only printed. The navigation decision depends solely on isCancelled.
        if (event.hasError()) {
            event.printError();
        }
        if (!event.isCancelled()) {
            performBack(event.action);
        }
    }

    private void performBack(BackAction action) {
        // The default branch throws, so a new BackAction value must be handled here.
        switch (action) {
            case SYSTEM_BACK_PRESSED:
                finish();
                break;
            case TITLE_BACK_PRESSED:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds the per-message menu: 1 retry (sending enabled and a failed status), 4 copy for text,
     * 2 save for a file, picture or video, and 3 delete unless the message is pending or of type
     * otr-started. Example: a sent text message gets copy and delete. The header is set only when
     * at least one item was added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Preconditions.checkArgument(v == messageList.getView());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        UnreadTracker item = messageList.getItemForView(info.targetView);
        if (item != null) {
            Message message = item.getMessage();
            if (isSendingEnabled()
                    && ("delivery_failed".equals(message.status)
                    || "prepare_failed".equals(message.status))) {
                new MenuItemBuilder(menu)
                        .withId(1)
                        .withTitle(R.string.sf__chat_message_menu_retry)
                        .build();
            }

            String type = message.getType();
            if ("text".equals(type)) {
                new MenuItemBuilder(menu)
                        .withId(4)
                        .withTitle(R.string.sf__chat_message_menu_copy_text)
                        .build();
            }
            else if ("file".equals(type)
                    || "picture".equals(type)
                    || "video".equals(type)) {
                // The save item appears only when the content's URI has an HTTP scheme as
                // SchemeUtils judges it; local or missing URIs get no save option.
                Uri uri = MessageUtils.getUri(message.getContent());
                if (uri != null) {
                    String scheme = uri.getScheme();

                    int strId = attachmentMenuTitle(type);
                    if (SchemeUtils.isHttpScheme(scheme)) {
                        new MenuItemBuilder(menu)
                                .withId(2)
                                .withTitle(strId)
                                .build();
                    }
                }
            }

            if (!"pending".equals(message.status)
                    && !"otr-started".equals(type)) {
                new MenuItemBuilder(menu)
                        .withId(3)
                        .withTitle(R.string.sf__chat_message_menu_delete)
                        .build();
            }

            if (menu.size() > 0) {
                menu.setHeaderTitle(R.string.sf__chat_message_menu_title);
            }
        }
    }

    /**
     * Pictures and videos get the save-to-gallery title; every other type, including file, gets
     * save-to-downloads.
     */
    private static int attachmentMenuTitle(String type) {
        int strId;
        switch (type) {
            case "picture":
            case "video":
                strId = R.string.sf__chat_message_menu_save_to_gallery;
                break;
            default:
                strId = R.string.sf__chat_message_menu_save_to_downloads;
                break;
        }
        return strId;
    }

    private void resendMessage(Message message) {
        messageService.retryFailed(message);
    }

    /**
     * Resolves the list item again from the menu's target view; the super call's return value is
     * always returned, even after handling an item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        UnreadTracker list = messageList.getItemForView(info.targetView);
        if (list != null) {
            Message message = list.getMessage();
            switch (item.getItemId()) {
                case 1: // retry
                    resendMessage(message);
                    break;
                case 2: // save attachment
                    com.sellerio.lib.message2.Message payload = message.getContent();
                    // Only FileAttachment payloads can be saved; anything else makes this item a
                    // no-op.
                    if (payload instanceof FileAttachment) {
                        saveFile((FileAttachment) payload);
                    }
                    break;
                case 4: // copy text
                    String messageText = MessageUtils.getDisplayText(message.getContent());

                    ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(messageText, messageText);

                    manager.setPrimaryClip(data);
                    break;
                case 3: // delete
                    // Remote deletion is offered only when sending is enabled, the message has a
                    // deliveryId and its status is sent or delivered.
                    boolean remoteDeleteAvailable = isSendingEnabled() && message.deliveryId != null
                            && ("sent".equals(message.status) || "delivered".equals(message.status));
                    DeleteMessageDialog fragment = DeleteMessageDialog.getOrCreate(this, "delete-message");
                    if (!fragment.isAdded()) {
                        fragment.setConfirmListener(deleteListener);
                        fragment.setMessage(message);
                        fragment.setRemoteDeleteAvailable(remoteDeleteAvailable);
                        fragment.show(getFragmentManager(), "delete-message");
                    }
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * With the storage permission, the download is queued with the attachment's URL, display name,
     * MIME type and encryption key. Without it, the attachment is parked in pendingDownload and
     * the grant handler retries.
     */
    private void saveFile(FileAttachment attachment) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                String filename = attachment.getDisplayName();
                String mimeType = attachment.getMimeType();
                core.getDownloadCache().enqueueDownload(attachment.url, filename, mimeType, attachment.encryptionKey);
            }
            catch (Exception e) {
                e.printStackTrace();
                ActivityNavigator.showUnexpectedError(this);
            }
        }
        else {
            pendingDownload = attachment;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, RequestCodes.REQUEST_WRITE_STORAGE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar home button goes through the same pending-task check as the system back
            // button, then navigates up rather than finishing.
            handleBackAction(BackAction.TITLE_BACK_PRESSED);
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void updateListVisibility() {
        boolean overlayShowing = chatController.isOverlayShowing();
        // overlayShowing hides both views. Otherwise, blocked shows the progress view and hides the list,
        // and not blocked shows the list and hides the progress view.
        messageList.setVisibility(!overlayShowing && !blocked ? View.VISIBLE : View.GONE);
        progressView.setVisibility(overlayShowing || !blocked ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch passes through the gesture detector before normal dispatch, so keyboard
        // hiding works no matter which child handles the touch.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void updateFooterEnabled() {
        // Called on show and whenever the controller's active state or the cached contact state
        // changes.
        boolean sendingEnabled = isSendingEnabled();
        footer.setEnabledState(sendingEnabled);
    }

    private boolean isSendingEnabled() {
        // Only an explicit false counts as inactive. For example, null and true both allow
        // content, while false blocks it.
        return chatController.isChatActive() && (contactActive == null || contactActive);
    }

    private void sendForwardedMessages() {
        // Sends only when sending is enabled and canLoadMore is true. The extra is removed after
        // sending, so setupContent and onListChanged cannot send the same batch twice.
        if (isSendingEnabled() && messageList.canLoadMore()) {
            Intent intent = getIntent();
            ArrayList messages = intent.getParcelableArrayListExtra("messages_data");
            if (messages != null) {
                sendMessages(messages);
                intent.removeExtra("messages_data");
            }
        }
    }

    private void sendMessages(List<com.sellerio.lib.message2.Message> messages) {
        for (com.sellerio.lib.message2.Message messageData : messages) {
            // Null entries in the forwarded list are skipped.
            if (messageData != null) {
                sendAttachment(messageData);
            }
        }
    }

    private void sendAttachment(com.sellerio.lib.message2.Message attachment) {
        // Typed, media-picked and forwarded content is sent with saveToCache true; loadFileAsync
        // is the one caller that passes false.
        sendAttachmentAndSave(attachment, true);
    }

    private void sendAttachmentAndSave(com.sellerio.lib.message2.Message attachment, boolean saveToCache) {
        // Every send carries the chat's current destruction timeout, so a timer change applies
        // only to messages sent afterwards.
        messageService.sendMessage(attachment, chat.id, chat.destructionTimeout, saveToCache);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(ReadReceiptRequest event) {
        // Receives events only between onContentShown and onContentHidden, so messages arriving
        // while the chat is hidden are not marked read here.
        if (belongsToChat(event.getMessage())) {
            event.markRead();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(SeenRequest event) {
        // Seen requires the list to be attached and scrolled to the bottom; a user reading older
        // history does not mark new messages seen.
        if (belongsToChat(event.getMessage())
                && messageList.isAttached()
                && messageList.isAtBottom()) {
            event.markSeen();
        }
    }

    private void loadFileAsync(final Uri uri) {
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Media resolution and sending happen on the executor. A failure is reported with
                // the core context rather than the activity.
                try {
                    com.sellerio.lib.message2.Message attachment;
                    attachment = attachmentLoader.resolveMedia(uri);
                    sendAttachmentAndSave(attachment, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ActivityNavigator.showUnexpectedError(core.getContext());
                }
            }
        });
    }

    private void updateFooterText() {
        String text = getFooterText();
        messageList.setFooterText(text);
    }

    private String getFooterText() {
        String text;

        // The text is chosen in this order. A handshake in progress shows the waiting text. An
        // active chat whose contact is explicitly inactive shows the controller's unavailable
        // text. Any other case returns null and clears the footer text.
        if (chatController.isHandshakeInProgress()) {
            text = getString(R.string.sf__chat_waiting_for_contact);
        }
        else {
            if (chatController.isChatActive()) {
                // This local contactActive shadows the field and asks the controller directly
                // instead of using the cached value.
                Boolean contactActive = chatController.hasMembers();
                if (contactActive != null && !contactActive) {
                    return chatController.getSummary();
                }
            }

            text = null;
        }

        return text;
    }

    /**
     * This exposes the activity's chat, cache, header and list to the chat controller. The
     * messageList field shadows the outer one, which is why onHistoryDeleted qualifies it explicitly.
     */
    private class ChatHostAdapter implements ChatMessageHandler.ChatMessageHost {
        private final Chat chat;
        private final ContactCache state;
        private final ChatHeader toolbarHelper;
        private final ChatListController messageList;

        public ChatHostAdapter(Chat chat, ContactCache state, ChatHeader toolbarHelper, ChatListController messageList) {
            // All four values are checked non-null at construction; they are the same objects the
            // activity holds, passed in from setupContent.
            this.chat = Preconditions.checkNotNull(chat);
            this.state = Preconditions.checkNotNull(state);
            this.toolbarHelper = Preconditions.checkNotNull(toolbarHelper);
            this.messageList = Preconditions.checkNotNull(messageList);
        }

        @Override
        public Chat getChat() {
            return chat;
        }

        @Override
        public ChatListController getMessageList() {
            return messageList;
        }

        @Override
        public ChatHeader getChatHeader() {
            return toolbarHelper;
        }

        @Override
        public ContactCache getContacts() {
            return state;
        }

        /**
         * ProgressHelper access and the callbacks below reach outer-activity state (dialogManager,
         * contactActive, footer) directly.
         */
        @Override
        public LifecycleActivity getActivity() {
            return ChatActivity.this;
        }

        @Override
        public ProgressHelper getProgressHelper() {
            return dialogManager;
        }

        @Override
        public void onHideMessagesChanged() {
            // Uses the adapter's own chat and list, which are the activity's instances, to keep
            // selection mode in step with the hide-messages setting.
            boolean hide = chat.isHideMessagesEnabled();
            messageList.setSelectionMode(hide);
        }

        @Override
        public void onHistoryDeleted() {
            ChatActivity.this.messageList.reload();
        }

        @Override
        public void onOverlayVisibilityChanged() {
            // Overlay changes re-run the list/progress visibility rule, which also reads blocked.
            updateListVisibility();
        }

        @Override
        public void onActiveChanged() {
            // Only the enabled state is refreshed here; the footer text depends on the members and
            // handshake callbacks.
            updateFooterEnabled();
        }

        @Override
        public void onMembersChanged() {
            Boolean contactActive = chatController.hasMembers();
            // The footer and input state are rebuilt only when the reported contact state differs
            // from the cached one, and the new value is cached first so isSendingEnabled sees it.
            if (!ObjectUtils.equals(ChatActivity.this.contactActive, contactActive)) {
                ChatActivity.this.contactActive = contactActive;
                updateFooterEnabled();
                updateFooterText();
            }
        }

        @Override
        public void onHandshakeStateChanged() {
            // The handshake state decides whether the waiting text shows, so only the footer text
            // needs refreshing.
            updateFooterText();
        }
    }
}
