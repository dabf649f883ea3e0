package com.sellerio.lib.androidex;

import static com.sellerio.sdk.utils.Preconditions.checkState;

/**
* Result holder for use with {@link TaskFragment#execute}. Provides methods used
* for checking task state and the task result or error.
*/
public class TaskResult<TResult> {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /* Result */

    private TResult result;
    private Exception error;

    public Exception getError() {
        return error;
    }

    public Exception requireError() {
        checkState(error != null);
        return error;
    }

    public void printError() {
        requireError().printStackTrace();
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public TResult getResult() {
        return result;
    }

    /**
     * Throws through checkState when the result is null, which includes records cleared by a
     * cancel.
     */
    public TResult requireResult() {
        checkState(result != null);
        return result;
    }

    public void setResult(TResult result) {
        this.result = result;
    }

    /**
     * True only while neither cancelled nor errored. An error alone makes it false even if
     * cancelled is still false.
     */
    public boolean isSucceeded() {
        return !isCancelled() && !hasError();
    }
}
