package com.sellerio.lib.message;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.model.NamedMessageRequest;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.backend.MessageStatus;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks messages we sent so that delivery and read receipts from other chat members can be
 * applied to them. Both maps are concurrent because event delivery and applyStatusUpdates may run
 * on different threads.
 */
public class ReceiptUpdater {
    private final Map<String, Message> sentMessages = new ConcurrentHashMap<>();
    private final Map<String, ChatMember> membersByGuid = new ConcurrentHashMap<>();
    /** Receipts that came before their message's server id was stored, by that id. */
    private final Map<String, MessageStatusUpdate> earlyReceipts = new ConcurrentHashMap<>();

    public ReceiptUpdater(EventBus eventBus) {
        eventBus.register(this);
    }

    /**
     * Only messages whose status is "sent" at request time are cached. Others are loaded from the
     * profile store on demand when a receipt arrives; a copy loaded so before this event is newer
     * and stays cached.
     */
    @Subscribe
    public void onEvent(NamedMessageRequest event) {
        Message message = event.getMessage();
        if ("sent".equals(message.status)) sentMessages.putIfAbsent(message.deliveryId, message);
        final MessageStatusUpdate early = "sent".equals(message.status) ? earlyReceipts.remove(message.deliveryId) : null;
        if (early != null) CoreManager.getInstance().getExecutor().execute(new Runnable() {
            @Override public void run() { applyStatusUpdates(Collections.singletonList(early)); }
        });
    }

    /**
     * Must run off the main thread because it does store lookups. Member guids not yet known are
     * collected first, so each batch costs at most one findByGuids query.
     */
    public void applyStatusUpdates(Collection<MessageStatusUpdate> updates) {
        MainThread.assertNotMainThread();
        Set<String> memberGuids = new HashSet<>();
        for (MessageStatusUpdate update : updates) {
            String memberGuid = update.getMemberGuid();
            if (!membersByGuid.containsKey(memberGuid)) memberGuids.add(memberGuid);
        }
        if (!memberGuids.isEmpty()) {
            for (ChatMember member : CoreManager.getInstance().getChatMemberDao().findByGuids(memberGuids)) {
                membersByGuid.put(member.guid, member);
            }
        }
        CoreManager core = CoreManager.getInstance();
        long myUserId = core.requireSession().getUserId();
        for (MessageStatusUpdate update : updates) {
            String memberGuid = update.getMemberGuid();
            ChatMember member = membersByGuid.get(memberGuid);
            // Receipts from members the token store does not return are dropped.
            if (member == null) continue;
            if (member.userId == myUserId) continue; // Do not update my own statuses
            String messageId = update.getMessageId();
            Message message = sentMessages.get(messageId);
            // The message is loaded once from the profile store and then cached. Receipts for
            // unknown messages wait until onEvent sees the message sent.
            if (message == null) {
                message = core.getMessageStore().getByDeliveryId(messageId);
                if (message == null) {
                    // A held read receipt stays: it also means delivered.
                    MessageStatusUpdate held = earlyReceipts.get(messageId);
                    if (held == null || held.getMessageStatus() != MessageStatus.READ) earlyReceipts.put(messageId, update);
                    continue;
                }
                sentMessages.put(messageId, message);
            }
            MessageStatus status = update.getMessageStatus();
            // A read receipt also implies delivery, so both fields are set. Statuses other than
            // READ and DELIVERED are ignored.
            if (status == MessageStatus.READ) {
                new MessageUpdater(message)
                        .setStatus("delivered")
                        .setReadStatus("out_read")
                        .commit();
            } else if (status == MessageStatus.DELIVERED) {
                new MessageUpdater(message)
                        .setStatus("delivered")
                        .commit();
            }
        }
    }
}
