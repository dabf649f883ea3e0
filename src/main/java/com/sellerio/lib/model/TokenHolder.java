/*
 * Stores one token string after passing it through checkNotNull.
 */
package com.sellerio.lib.model;

import com.sellerio.sdk.utils.Preconditions;

public class TokenHolder {
    private final String token;

    public TokenHolder(String token) {
        this.token = Preconditions.checkNotNull(token);
    }
}
