/*
 * Holds an id, checked by checkNotNull, and two ChatFlag values that may each be null, in order to
 * report whether their enabled states differ.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.ChatFlag;
import com.sellerio.sdk.utils.Preconditions;

public class PairedStatusRequest {
    private final String id;
    private final ChatFlag first;
    private final ChatFlag second;

    public PairedStatusRequest(String id, ChatFlag first, ChatFlag second) {
        this.id = Preconditions.checkNotNull(id);
        this.first = first;
        this.second = second;
    }

    public String getId() {
        return id;
    }

    public ChatFlag getSecond() {
        return second;
    }

    /**
     * A null flag counts as disabled. For example, first null and second enabled gives false !=
     * true, which is true; two nulls give false.
     */
    public boolean hasDifferentState() {
        return (first != null && first.isEnabled()) !=
                (second != null && second.isEnabled());
    }
}
