/*
 * Stores one key string after passing it through checkNotNull.
 */
package com.sellerio.lib.model;

import com.sellerio.sdk.utils.Preconditions;

public class KeyHolder {
    private final String key;

    public KeyHolder(String key) {
        this.key = Preconditions.checkNotNull(key);
    }
}
