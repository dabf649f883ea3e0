/*
 * Pairs a name, checked by checkNotNull, with a ChatFlag value that is stored unchecked. The value
 * may therefore be null.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.ChatFlag;
import com.sellerio.sdk.utils.Preconditions;

public class NamedDataHolder {
    private final String name;
    private final ChatFlag value;

    public NamedDataHolder(String name, ChatFlag value) {
        this.name = Preconditions.checkNotNull(name);
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ChatFlag getValue() {
        return value;
    }
}
