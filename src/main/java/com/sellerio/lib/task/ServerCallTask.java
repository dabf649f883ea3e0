/*
 * Background job that runs one contact sync and completes normally when it succeeds. A
 * RequestException completes the job with a retry flag that is true only when the exception is a
 * CommunicationException, so any other request failure passes false.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.ContactSyncer;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

public class ServerCallTask extends BaseJob
{
    private final ContactSyncer accept;

    public ServerCallTask(ContactSyncer accept)
    {
        this.accept = Preconditions.checkNotNull(accept);
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    protected void execute()
    {
        try
        {
            this.accept.sync();

            completeSafely();
        }
        catch (RequestException e)
        {
            completeWithRetry(e instanceof CommunicationException);
        }
    }
}
