/*
 * Runs a ChatRefresher's refresh synchronously and completes normally when it returns; a
 * RequestException leads to completeWithRetry, flagged true only for CommunicationException.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.ChatManager.ChatRefresher;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

public class RunActionTask extends BaseJob {
    private final ChatRefresher action;

    public RunActionTask(ChatRefresher action) {
        this.action = Preconditions.checkNotNull(action);
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void execute() {
        try {
            // Exceptions other than RequestException propagate out of execute.
            action.refresh();
            completeSafely();
        } catch (RequestException e) {
            completeWithRetry(e instanceof CommunicationException);
        }
    }

}
