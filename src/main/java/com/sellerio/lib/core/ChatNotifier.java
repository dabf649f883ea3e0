/*
 * Turns incoming chat messages and verification handshakes into Android notifications, all built
 * on the NotificationHub's base builder. Message events are filtered, then handed to an executor
 * thread. There the current chat list is loaded, and either one tagged per-chat notification or
 * per-chat notifications plus a grouped summary are posted. Three notification ids are reserved at
 * construction: favourites/plain text, chats, and verification. Per-chat and verification
 * notifications are told apart by a tag equal to the chat id, which the matching cancel methods
 * must reuse.
 */
package com.sellerio.lib.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.activity.ContactVerificationActivity;
import com.sellerio.lib.activity.FavoritesActivity;
import com.sellerio.lib.avatar.AvatarDrawable;
import com.sellerio.lib.avatar.AvatarDrawableFactory;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarSource;
import com.sellerio.lib.avatar.ContactAvatarSource;
import com.sellerio.lib.avatar.ContactAvatarSource2;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message2.MessageUtils;
import com.sellerio.lib.model.FileTransferState;
import com.sellerio.lib.model.ForwardMessageRequest;
import com.sellerio.lib.model.MessageRequestA;
import com.sellerio.lib.model.SeenRequest;
import com.sellerio.lib.peer.HandshakeStep;
import com.sellerio.lib.util.BitmapUtils;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Predicate;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Strings;

import java.util.List;

public class ChatNotifier {

    private final NotificationHub notifications;
    private final Context context;
    /**
     * Each id comes from the hub's counter, so it differs from every other id handed out by the
     * same hub; tags then split the chats and verification ids per chat.
     */
    private final int favoritesNotificationId;
    private final int chatsNotificationId;
    private final int verificationNotificationId;

    /**
     * Reserves the three ids in a fixed order, then registers for events, so no handler can run
     * before the ids are set.
     */
    public ChatNotifier(NotificationHub hub, EventBus eventBus) {
        notifications = Preconditions.checkNotNull(hub);
        context = notifications.getContext();
        favoritesNotificationId = notifications.nextNotificationId();
        chatsNotificationId = notifications.nextNotificationId();
        verificationNotificationId = notifications.nextNotificationId();
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(final MessageRequestA event) {
        Message message = event.getMessage();
        // Only messages of type "chat-enter" raise a notification; any other type of this request
        // is ignored.
        if ("chat-enter".equals(message.getType())) {
            postMessageNotification(message);
        }
    }

    @Subscribe
    public void onEvent(final ForwardMessageRequest event) {
        Message message = event.getMessage();
        // Messages in any other read status produce neither a notification nor a sound.
        if ("in_unread".equals(message.readStatus)) {
            if (!event.isForwarded()) {
                postMessageNotification(message);
            } else {
                // isSeen is read right after the post returns, so only a subscriber that marks the
                // request during delivery suppresses the ringtone.
                SeenRequest response = new SeenRequest(message);
                CoreManager.getInstance().getEventBus().post(response);
                // nobody marked the message as seen: at least play a sound
                if (!response.isSeen()) {
                    notifications.playRingtone();
                }
            }
        }
    }

    public void postMessageNotification(Message message) {
        final Message fMessage = message;
        // Hands the work to the core executor; showMessageNotification loads every chat's details
        // and renders avatar bitmaps, which is kept off the main thread.
        MainThread.runOffMainThread(CoreManager.getInstance().getExecutor(), new Runnable() {
            @Override
            public void run() {
                showMessageNotification(fMessage);
            }
        });
    }

    /**
     * Chooses the layout from the number of chats with new messages. With exactly one, only that
     * chat's notification is shown. With zero or several, a summary is posted, plus the message's
     * own chat notification on Android 7.0+. With zero chats, that lookup finds nothing and an
     * exception is reported. The summary then shows a total of 0.
     */
    private void showMessageNotification(Message message) {
        final CoreManager coreManager = CoreManager.getInstance();
        List<ChatDetails> chats = coreManager.getChatLoader().listDetails();

        String messageText = MessageUtils.getDisplayText(message.getContent());

        // One chat: the notification is tagged with the chat id under chatsNotificationId, so
        // cancelChatNotification(id) removes it.
        if (chats.size() == 1) {
            ChatDetails chat = chats.get(0);
            Notification n = buildChatNotification(chat)
                .setTicker(messageText).build();
            String tag = String.valueOf(chat.getChat().id);
            notifications.showTaggedNotification(tag, chatsNotificationId, n);
        } else {
            // bundled per-chat notifications are supported from Android 7.0 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The incoming message's chat is looked up by id among the loaded details rather
                // than assumed to be first.
                ChatDetails chat = findChatById(chats, message.chatId);
                if (chat != null) {
                    Notification n = buildChatNotification(chat)
                            .setTicker(messageText).build();
                    String tag = String.valueOf(chat.getChat().id);
                    notifications.showTaggedNotification(tag, chatsNotificationId, n);
                } else {
                    // The chat list no longer holds the message's chat; this is only reported, and
                    // the summary below is still posted.
                    IllegalStateException e = new IllegalStateException("message chat info not found");
                    coreManager.getEventLogger().reportException(e);
                }
            }

            // Posted untagged under the same id as the tagged chat notifications. setGroupSummary
            // together with the shared "new-messages" group lets the system bundle them.
            Notification n = buildSummaryNotification(chats)
                .setGroupSummary(true).build();
            notifications.showNotification(chatsNotificationId, n);
        }
    }

    /**
     * Linear search over the loaded details comparing chat ids; the result is null-checked by the
     * caller.
     */
    private ChatDetails findChatById(List<ChatDetails> chats, final long id) {
        return CollectionUtils.find(chats, new Predicate<ChatDetails>() {
            @Override
            public boolean apply(ChatDetails t) {
                return t.getChat().id == id;
            }
        });
    }

    /**
     * Every message notification joins the "new-messages" group, so per-chat notifications and the
     * summary are bundled together. Sound and vibration still depend on the hub's one-second
     * cooldown.
     */
    private NotificationCompat.Builder newNotificationBuilder() {
        return notifications.createBaseBuilder()
            .setPriority(1).setCategory("msg").setGroup("new-messages")
            .setSmallIcon(R.drawable.sf__ic_notification);
    }

    /**
     * Builds the notification for one chat: a title from the user or group, an avatar as the large
     * icon, and a tap intent opening that chat. Body text comes from one of three cases.
     * Hidden-message chats show only a count, e.g. "3 new messages". A single new message shows
     * its text. Otherwise an inbox list of recent unread messages is shown.
     */
    private NotificationCompat.Builder buildChatNotification(ChatDetails chat) {
        final Chat chatInfo = chat.getChat();
        User user = chat.getUser();
        Group group = chat.getGroup();

        Intent intent = new ChatActivity.ChatIntentBuilder(context)
            .withTarget(chatInfo, user, group)
            .withUniqueAction().getIntent();
        // Request code 0 is shared by every chat, so distinct PendingIntents only arise if the
        // intents differ by Intent.filterEquals (action, data, type, class, categories); extras
        // alone do not.
        PendingIntent openChatIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String title = getChatTitle(chat);
        Bitmap icon = createAvatarBitmap(chat);

        NotificationCompat.Builder builder = newNotificationBuilder()
            .setContentTitle(title)
            .setContentIntent(openChatIntent)
            .setLargeIcon(icon);

        // requireFavoriteChat supplies newMsgCount and firstNewMsgId; the chosen style depends on
        // these values.
        FavoriteChat info = chat.requireFavoriteChat();

        if (chatInfo.isHideMessagesEnabled()) {
            String newMessagesText = getNewMessagesText(info.newMsgCount);
            return applyTextStyle(builder, newMessagesText);
        }

        // Exactly one new message: requireLastMessage is taken as that message and shown in full.
        if (info.newMsgCount == 1) {
            Message lastMessage = chat.requireLastMessage();
            return applyTextStyle(builder, MessageUtils.getDisplayText(lastMessage.getContent()));
        }

        return applyQuantityInboxStyle(builder, info);
    }

    private NotificationCompat.Builder applyTextStyle(NotificationCompat.Builder notification, String text) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        return notification.setStyle(style).setContentText(text);
    }

    /**
     * Lists up to 6 unread messages starting at firstNewMsgId under a plural count heading.
     * firstNewMsgId must be non-null whenever newMsgCount is above 1, or checkNotNull throws.
     * Example: 9 new messages give the heading for 9, six message lines, then an ellipsis line.
     */
    private NotificationCompat.Builder applyQuantityInboxStyle(NotificationCompat.Builder notification, FavoriteChat info) {
        final MessageStore store = CoreManager.getInstance().getMessageStore();

        long firstId = Preconditions.checkNotNull(info.firstNewMsgId);
        List<Message> messages = store.getUnreadMessages(info.chatId, firstId, 6, true);

        Resources resources = context.getResources();
        String summary = resources.getQuantityString(R.plurals.sf__new_message_plural,
                info.newMsgCount, info.newMsgCount);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(summary);

        for (Message message : messages) {
            style.addLine(MessageUtils.getDisplayText(message.getContent()));
        }

        // The limit of 6 matches the fetch size above, so the ellipsis appears exactly when
        // messages were left out.
        if (info.newMsgCount > 6) {
            style.addLine("\u2026");
        }

        return notification.setStyle(style).setContentText(summary);
    }

    /**
     * Sums newMsgCount over all chats for the heading and content text, e.g. chats with 2 and 3
     * new messages give the plural string for 5. A tap opens FavoritesActivity, not any single
     * chat.
     */
    private NotificationCompat.Builder buildSummaryNotification(List<ChatDetails> chats) {
        int total = 0;
        for (ChatDetails chat : chats) {
            total += chat.requireFavoriteChat().newMsgCount;
        }

        Resources resources = context.getResources();
        String title = resources.getQuantityString(R.plurals.sf__new_message_plural, total, total);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        for (int i = 0;i < chats.size(); i++) {
            // At most six chat lines are shown; a seventh chat turns into an ellipsis line and
            // stops the loop, while exactly six chats show no ellipsis.
            if (i >= 6) {
                style.addLine("\u2026");
                break;
            }
            ChatDetails chat = chats.get(i);

            String sender = getChatTitle(chat);
            String messageText = getMessagePreview(chat);

            // Shortened before building the line, so the bold span below covers exactly the
            // shortened name.
            sender = Strings.ellipsize(sender, 18);

            Spannable line = new SpannableString(sender + " " + messageText);
            // Only the sender part is bold; the separating space and preview keep the normal
            // style.
            line.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), 0);
            style.addLine(line);
        }

        Intent intent = new Intent(context, FavoritesActivity.class);
        // Same activity and request code as showTitledNotification, so both notifications resolve
        // to one PendingIntent.
        PendingIntent openFavoritesIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return newNotificationBuilder().setStyle(style).setContentText(title)
            .setContentIntent(openFavoritesIntent);
    }

    /**
     * Shows the actual text only when there is exactly one new message, messages are not hidden,
     * and a last message is loaded. Any other case falls back to the count text. Unlike
     * buildChatNotification, a missing last message here does not throw.
     */
    private String getMessagePreview(ChatDetails chat) {
        FavoriteChat info = chat.requireFavoriteChat();
        Message message = chat.getLastMessage();
        Chat chatInfo = chat.getChat();
        if (info.newMsgCount != 1 || chatInfo.isHideMessagesEnabled() || message == null) {
            return getNewMessagesText(info.newMsgCount);
        }
        return MessageUtils.getDisplayText(message.getContent());
    }

    private String getNewMessagesText(int newMsgCount) {
        Resources resources = context.getResources();
        return resources.getQuantityString(R.plurals.sf__new_message_plural,
                newMsgCount, newMsgCount);
    }

    /**
     * A user takes precedence over a group. When a user's name equals their jid, only the part
     * before the @ is shown; a chat with neither throws IllegalArgumentException.
     */
    private String getChatTitle(ChatDetails chat) {
        String title;
        User user = chat.getUser();
        Group group = chat.getGroup();
        if (user != null) {
            if (user.jid.equals(user.name)) {
                title = EmailUtils.getLocalPart(user.jid);
            } else {
                title = user.name;
            }
        } else if (group != null) {
            title = group.name;
        } else {
            throw new IllegalArgumentException("invalid chat info");
        }
        return title;
    }

    /**
     * Renders the chat avatar at the base avatar dimension into a bitmap for the large icon.
     */
    private Bitmap createAvatarBitmap(ChatDetails chat) {
        final AvatarDrawableFactory factory = CoreManager.getInstance().getAvatarDrawableFactory();
        final Resources resources = context.getResources();

        final AvatarSource drawable = createAvatarDrawable(chat);

        int iconWidth = resources.getDimensionPixelSize(R.dimen.sf__base_avatar_size);
        int iconHeight = resources.getDimensionPixelOffset(R.dimen.sf__base_avatar_size);

        AvatarDrawable avatarDrawable = factory.create(drawable, AvatarSize.BASE);

        // Bounds must be set before drawing, since the bitmap conversion draws the drawable into
        // its bounds.
        avatarDrawable.setBounds(0, 0, iconWidth, iconHeight);
        Bitmap avatar = BitmapUtils.drawableToBitmap(avatarDrawable);

        // Returned to the factory only after the bitmap was drawn; the returned bitmap no longer
        // depends on the drawable.
        factory.recycle(avatarDrawable);
        return avatar;
    }

    /**
     * Same user-before-group precedence as getChatTitle, with ContactAvatarSource2 for users and
     * ContactAvatarSource for groups; neither throws.
     */
    private AvatarSource createAvatarDrawable(ChatDetails chat) {
        final AvatarSource avatarDrawable;
        User user = chat.getUser();
        Group group = chat.getGroup();
        if (user != null) {
            avatarDrawable = new ContactAvatarSource2(user);
        } else if (group != null) {
            avatarDrawable = new ContactAvatarSource(group);
        } else {
            throw new IllegalArgumentException("invalid chat info");
        }
        return avatarDrawable;
    }

    /**
     * Subscribed at the lowest possible priority, so with priority-ordered delivery other
     * subscribers can mark the state handled first.
     */
    @Subscribe(priority = Integer.MIN_VALUE)
    public void onEvent(final FileTransferState event) {
        // Only an unhandled state whose handshake step is REQUEST_RECEIVED shows the verification
        // request.
        if (!event.isHandled()
                && event.getHandshakeStep() == HandshakeStep.REQUEST_RECEIVED) {
            showVerificationRequest(event.getChat());
        }
    }

    /**
     * Shows a plain notification whose title is the given string resource; with no separate text,
     * the ticker repeats the title.
     */
    public void showStringResource(int resourceId) {
        String title = context.getString(resourceId);
        showTitledNotification(title, null);
    }

    public void showText(String text) {
        showTitledNotification(text, null);
    }

    /**
     * Every call posts under favoritesNotificationId without a tag, so each new text replaces the
     * previous one rather than stacking.
     */
    private void showTitledNotification(String title, String text) {
        Intent intent = new Intent(context, FavoritesActivity.class);
        // The intent matches the summary's, so both notifications share one PendingIntent.
        PendingIntent launch = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
            .setBigContentTitle(title);

        Notification n = notifications.createBaseBuilder()
            .setStyle(style)
            .setContentText(title)
            .setTicker(text != null ? text : title)
            .setContentIntent(launch)
            .build();

        notifications.showNotification(favoritesNotificationId, n);
    }

    /**
     * chat must be non-null; it is passed to ContactVerificationActivity as the "chat" extra.
     */
    private void showVerificationRequest(Chat chat) {
        Preconditions.checkNotNull(chat);
        Intent intent = new Intent(context, ContactVerificationActivity.class);
        intent.putExtra("chat", chat);

        // The chat id doubles as request code. FLAG_CANCEL_CURRENT replaces any older
        // PendingIntent, so a tap always carries the current chat extra.
        PendingIntent launch = PendingIntent.getActivity(context, (int) chat.id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.sf__notification_verification_request);
        Notification n = notifications.createBaseBuilder()
            .setContentText(title)
            .setTicker(title)
            .setContentIntent(launch)
            .build();

        // The previous notification for this chat is removed first, then the new one is shown with
        // the same tag. Requests for other chats stay visible.
        cancelVerificationNotification(chat.id);

        String tag = String.valueOf(chat.id);
        notifications.showTaggedNotification(tag, verificationNotificationId, n);
    }

    public void cancelFavoritesNotification() {
        notifications.cancelNotification(favoritesNotificationId);
    }

    /**
     * Cancels only the untagged notification under the chats id, i.e. the summary; tagged per-chat
     * notifications need cancelChatNotification.
     */
    public void cancelChatsNotification() {
        notifications.cancelNotification(chatsNotificationId);
    }

    /**
     * The tag must be the chat id as a decimal string, matching the tag used when the chat
     * notification was shown.
     */
    public void cancelChatNotification(long chatId) {
        String tag = String.valueOf(chatId);
        notifications.cancelTagged(tag, chatsNotificationId);
    }

    public void cancelVerificationNotification(long chatId) {
        String tag = String.valueOf(chatId);
        notifications.cancelTagged(tag, verificationNotificationId);
    }

}
