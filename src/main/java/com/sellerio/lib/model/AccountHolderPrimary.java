/*
 * Subclass of AccountHolder that adds nothing; it only marks the account by its type.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.User;

public class AccountHolderPrimary extends AccountHolder {
    public AccountHolderPrimary(User account) {
        super(account);
    }
}
