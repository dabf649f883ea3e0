/*
 * Looks up one chat member by id, serializes the account's model with PacketCodec and sends the
 * resulting text to that member through the chat manager. The send is asynchronous, and its
 * outcome reaches BaseJob through onSuccess and onFailure, which map to completeSafely and
 * completeWithRetry and can be overridden.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

public class ChatRequestTask extends BaseJob {
    private final JobModel account;

    private final long memberId;

    public ChatRequestTask(JobModel account, long memberId) {
        this.account = Preconditions.checkNotNull(account);
        this.memberId = memberId;
    }

    public long getMemberId() {
        return memberId;
    }

    public JobModel getAccount() {
        return account;
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void execute() {
        CoreManager core = CoreManager.getInstance();

        // A missing member ends the job through onFailure(false) before any packet is built.
        ChatMember chatMember = core.getChatMemberDao().findById(memberId);
        if (chatMember == null) {
            onFailure(false);
            return;
        }

        // The serialized packet must be non-null; checkNotNull guards that before getContent is
        // read.
        String text = Preconditions.checkNotNull(PacketCodec.serialize(account.getModel(), null)).getContent();

        core.getChatManager().sendTextMessage(chatMember.chatKey, chatMember.guid, text).continueWith(new bolts.Continuation<String, Void>() {
            public Void then(bolts.Task<String> result) throws Exception {
                // A job cancelled while the send was in flight reports neither success nor
                // failure.
                if (isCancelled()) {
                    return null;
                }

                if (result.isFaulted()) {
                    RequestException e = (RequestException) result.getError();

                    // The flag handed to onFailure is true only for CommunicationException; every
                    // other request error passes false.
                    boolean communication = e instanceof CommunicationException;
                    onFailure(communication);
                } else if (!result.isCancelled()) {
                    // A cancelled send task reaches neither branch, so no completion call is made
                    // for it.
                    onSuccess();
                }

                return null;
            }
        });
    }

    protected void onSuccess() {
        completeSafely();
    }

    protected void onFailure(boolean communication) {
        completeWithRetry(communication);
    }
}
