/*
 * Wraps one User account that is fixed at construction; the account passes through checkNotNull
 * and getAccount returns that same reference.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

public class AccountHolder {
    private final User account;

    public AccountHolder(User account) {
        this.account = Preconditions.checkNotNull(account);
    }

    public User getAccount() {
        return account;
    }
}
