package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Base for typed requests that each wrap one Chat, fixed at construction.
 */
public class DataRequest {
    private final Chat data;

    public DataRequest(Chat data) {
        this.data = Preconditions.checkNotNull(data);
    }

    public Chat getData() {
        return data;
    }

}
