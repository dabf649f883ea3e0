package com.sellerio.lib.androidex;

import static com.sellerio.sdk.utils.Preconditions.checkState;

/**
* Result holder for use with {@link TaskFragment#execute}. Provides methods used
* for checking task state and the task result or error.
*/
public class TaskResult<TResult> {
    private boolean completed;

    public boolean isCompleted() {
        return completed;
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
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

    public void setResult2(TResult result) {
        this.result = result;
    }

    /**
     * True only while neither completed nor errored. An error alone makes it false even if
     * completed is still false.
     */
    public boolean isPending() {
        return !isCompleted() && !hasError();
    }
}
