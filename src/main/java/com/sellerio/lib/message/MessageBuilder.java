/*
 * Assembles a stored message for one chat and publishes it. After construction, at most one of the
 * direction setters or markPending can run, because each fails its state checks once status is
 * set; the optional flags can be added before build or send. send persists the message off the
 * main thread and posts request objects that differ for own and incoming messages. sendAsync runs
 * the same send on the core executor.
 */
package com.sellerio.lib.message;

import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.model.FlaggedMessageRequest;
import com.sellerio.lib.model.ForwardMessageRequest;
import com.sellerio.lib.model.MessageRequestA;
import com.sellerio.lib.model.MessageRequestB;
import com.sellerio.lib.model.ReadReceiptRequest;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class MessageBuilder {
    private final CoreManager app;
    private final Message message;

    public MessageBuilder(long chatId, com.sellerio.lib.message2.Message payload) {
        // Chat ids must be positive, and zero or negative is rejected before the message is
        // created.
        Preconditions.checkArgument(chatId > 0);

        message = new Message();
        message.chatId = chatId;
        message.setContent(payload);
        app = CoreManager.getInstance();
    }

    public MessageBuilder setDirection(boolean read) {
        return configure(null, null, null, read);
    }

    public MessageBuilder setDirectionById(long buddyJid, boolean read) {
        return configure(buddyJid, null, null, read);
    }

    public MessageBuilder setRemote(long jid, String jidStr, DateTime joined) {
        return configure(jid, jidStr, joined, false);
    }

    /**
     * Each check fails if a direction setter or markPending already ran, so this configuration
     * happens at most once per builder.
     */
    private MessageBuilder configure(Long buddyJid, String jidStr, DateTime joined, boolean read) {
        Preconditions.checkState(message.authorId == 0);
        Preconditions.checkState(message.status == null);
        Preconditions.checkState(message.readStatus == null);

        // A delivery id marks a remote message, which then needs both the author id and the sent
        // time; the local branch forbids a sent time.
        if (jidStr != null) {
            message.deliveryId = jidStr;
            message.authorId = Preconditions.checkNotNull(buddyJid);
            message.sentTime = Preconditions.checkNotNull(joined);
        } else {
            Preconditions.checkArgument(joined == null);
            message.authorId = buddyJid != null ? buddyJid : 0;
        }

        boolean outgoing = message.authorId == app.requireSession().getUserId();
        // Example: an author equal to the session user with read true gives delivered and
        // out_read, while any other author with read false gives received and in_unread.
        message.status = outgoing? (read? "delivered" : "sent") : "received";
        message.readStatus = outgoing? (read? "out_read" : "out_unread") : (read? "in_read" : "in_unread");
        return this;
    }

    public MessageBuilder markPending() {
        Preconditions.checkState(message.status == null);
        Preconditions.checkState(message.readStatus == null);

        message.authorId = app.requireSession().getUserId();
        message.readStatus = "out_unread";

        // true for plain payloads, false for file attachments
        boolean media = (Boolean) message.getContent().accept(new ConditionVisitor());
        // A file attachment therefore gets pending, and every other payload gets queued.
        message.status = !media ? "pending" : "queued";
        return this;
    }

    public MessageBuilder setFlagged() {
        message.invisible = true;
        return this;
    }

    /**
     * MessageCleaner.schedule reads this value as a delay in seconds.
     */
    public MessageBuilder withSequence(long mask) {
        message.destructionTimeout = mask;
        return this;
    }

    public Message build() {
        // Turns a failed insert, which makes send return null, into a failed precondition check.
        return Preconditions.checkNotNull(send());
    }

    /**
     * Off the main thread only. A message with a positive sender id must already have status and read
     * state.
     */
    public Message send() {
        MainThread.assertNotMainThread();
        if (message.authorId > 0) {
            Preconditions.checkState(message.status != null);
            Preconditions.checkState(message.readStatus != null);
        }

        // Creation and last-change times share one instant, the latter stored in epoch
        // milliseconds.
        DateTime time = DateTime.now();
        message.creationTime = time;
        message.lastChangedTime = time.getMillis();

        // A null from insert stops here, before any event is posted.
        if (app.getMessageStore().insert(message) == null) {
            return null;
        }

        EventBus eventBus = app.getEventBus();

        // Own messages get one bus event and one main-thread event, while other messages get three
        // requests instead.
        if (message.isOwn()) {
            MessageRequestA recordC = new MessageRequestA(message);
            eventBus.post(recordC);

            MessageRequestB record = new MessageRequestB(message);
            MainThread.postEvent(record);

        } else {
            ReadReceiptRequest recordE = new ReadReceiptRequest(message);
            eventBus.post(recordE);

            // Both flags are read from the receipt request after it has been posted, then handed
            // to the flagged and forward requests.
            boolean flagged = recordE.isRead();
            eventBus.post(new FlaggedMessageRequest(message, flagged));

            boolean delivered = recordE.isDelivered();
            ForwardMessageRequest forwardMessageRequest = new ForwardMessageRequest(message, delivered);
            MainThread.postEvent(forwardMessageRequest);
        }

        return message;
    }

    public bolts.Task<Message> sendAsync() {
        // Runs send on the core executor and wraps the result, which may be null, in a bolts task.
        return Tasks.runCallable(app.getExecutor(), new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                return sendInBackground();
            }
            public Message sendInBackground() throws Exception {
                return send();
            }
        });
    }


    /**
     * Answers whether a payload is not a file attachment: the generic visit returns true and the
     * file visit returns false. The result is an Object that markPending casts to Boolean.
     */
    private static class ConditionVisitor extends ResultVisitor {

        @Override
        protected Object visitOther(com.sellerio.lib.message2.Message result) {
            return acceptPlain(result);
        }

        @Override
        protected Object visitFileDefault(FileAttachment attachment) {
            return acceptMedia(attachment);
        }

        protected Boolean acceptPlain(com.sellerio.lib.message2.Message attachment) {
            return true;
        }

        protected Boolean acceptMedia(FileAttachment attachment) {
            return false;
        }
    }

}
