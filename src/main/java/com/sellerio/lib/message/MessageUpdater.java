/*
 * Batches field changes to one stored Message and writes only the columns whose values actually
 * changed. Setters record the new values, and commit compares them with the message, updates it in
 * memory, writes those columns and posts events. A status change posts a NamedMessageRequest and
 * then a NamedMessageHolder, a read status change posts a MessageRequestC, and a content type
 * change notifies the chat loader and posts a MessageHolder. commitAsync runs commit on the core
 * executor and then an optional callback.
 */
package com.sellerio.lib.message;

import android.text.TextUtils;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.model.MessageHolder;
import com.sellerio.lib.model.MessageRequestC;
import com.sellerio.lib.model.NamedMessageHolder;
import com.sellerio.lib.model.NamedMessageRequest;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class MessageUpdater {
    private final Message message;
    private String status;
    private Long sentIndex;
    private String readStatus;
    private String deliveryId;
    /**
     * The flag tells "set to null" apart from "not set", so setDeliveryId(null) can clear a stored
     * delivery id.
     */
    private boolean deliveryIdSet;
    private String ciphertext;
    private boolean ciphertextSet;
    private com.sellerio.lib.message2.Message data;

    public MessageUpdater(Message base) {
        message = Preconditions.checkNotNull(base);
    }

    public MessageUpdater setDeliveryId(String id) {
        deliveryId = id;
        deliveryIdSet = true;
        return this;
    }

    public MessageUpdater setStatus(String s) {
        status = Preconditions.checkNotNull(s);
        return this;
    }

    public MessageUpdater setReadStatus(String rs) {
        readStatus = Preconditions.checkNotNull(rs);
        return this;
    }

    public MessageUpdater setSentIndex(long i) {
        sentIndex = i;
        return this;
    }

    public MessageUpdater setData(com.sellerio.lib.message2.Message data) {
        this.data = Preconditions.checkNotNull(data);
        return this;
    }

    public void commit() {
        MainThread.assertNotMainThread();
        List<String> fields = new ArrayList<String>();
        // Each field is written only when set and different from the message, so committing
        // "queued" onto a message that is already "queued" writes nothing.
        if (ciphertextSet && !TextUtils.equals(ciphertext, message.ciphertexts)) {
            message.ciphertexts = ciphertext;
            fields.add("ciphertexts");
        }
        if (deliveryIdSet && !TextUtils.equals(deliveryId, message.deliveryId)) {
            message.deliveryId = deliveryId;
            fields.add("delivery_id");
        }
        String prevStatus = null;
        if ((status != null) && (!status.equals(message.status))) {
            prevStatus = message.status;
            message.status = status;
            fields.add("status");
        }
        if ((readStatus != null) && (!readStatus.equals(message.readStatus))) {
            message.readStatus = readStatus;
            fields.add("read_status");
        }
        // The change time moves only with status or read status, not with delivery id, index or
        // content.
        if (fields.contains("status") || fields.contains("read_status")) {
            message.lastChangedTime = System.currentTimeMillis();
            fields.add("last_changed_time");
        }
        // Unlike the fields above, the sent index is written whenever it was set, even if
        // unchanged.
        if (sentIndex != null) {
            message.sentIndex = sentIndex;
            fields.add("sent_index");
        }
        if (data != null) {
            String prevType = message.getType();
            message.setContent(data);
            fields.add("data");
            // "type" is added only when the new content changes the message's type, which is what
            // triggers the chat loader notification below.
            if (!message.getType().equals(prevType)) {
                fields.add("type");
            }
        }
        // Perform the update
        if (!fields.isEmpty()) {
            CoreManager instance = CoreManager.getInstance();
            MessageStore store = instance.getMessageStore();
            store.updateColumns(message, fields);
            if (fields.contains("status")) {
                final NamedMessageRequest request = new NamedMessageRequest(message, prevStatus);
                // The holder is posted after the request, so NamedMessageHolder subscribers run
                // later than NamedMessageRequest ones.
                MainThread.postEventThen(request, new Runnable() {
                    public void run() {
                        MainThread.postEvent(new NamedMessageHolder(request));
                    }
                });
            }
            if (fields.contains("read_status")) {
                MainThread.postEvent(new MessageRequestC(message));
            }
            if (fields.contains("type")) {
                instance.getChatLoader().notifyChanged();
                MainThread.postEvent(new MessageHolder(message));
            }
        }
    }

    public void commitAsync(final Runnable callback) {
        CoreManager.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    public void run() {
                        commit();
                        // The callback runs on the same executor thread after commit, even when
                        // nothing changed; an exception from commit skips it.
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }
}
