/*
 * Hands a collection of message ids to the chat manager's markMessagesRead call and completes when
 * the asynchronous result arrives. Params is the Gson form of the job: toParams puts the same
 * collection reference into it, and the Params constructor rebuilds the task from it.
 */
package com.sellerio.lib.task;

import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.CommunicationException;

import java.util.Collection;

public class DeleteMessagesTask extends BaseJob {
    private final Collection<String> messageIds;

    public DeleteMessagesTask(Collection<String> messageIds) {
        this.messageIds = Preconditions.checkNotNull(messageIds);
    }

    public DeleteMessagesTask(Params params) {
        this(params.messageIds);
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void execute() {
        // On a fault the error is logged and the job retries, with the flag true only for
        // CommunicationException.
        CoreManager.getInstance().getChatManager().markMessagesRead(messageIds).continueWith(new bolts.Continuation<Void, Void>() {
            public Void then(bolts.Task<Void> result) throws Exception {
                if (result.isFaulted()) {
                    Exception e = result.getError();
                    e.printStackTrace();

                    boolean communication = e instanceof CommunicationException;
                    completeWithRetry(communication);
                } else if (!result.isCancelled()) {
                    // A cancelled result reaches neither branch, so no completion call is made.
                    completeSafely();
                }

                return null;
            }
        });
    }

    public Params toParams() {
        Params params = new Params();
        params.messageIds = messageIds;

        return params;
    }

    public static class Params {
        /**
         * Fixes the JSON key, so a persisted Params reads back into this field.
         */
        @SerializedName("messageIds")
        private Collection<String> messageIds;
    }
}
