/*
 * Extends AccountHolder with an AccountStatus, so the inherited account and the status both pass
 * through checkNotNull and neither can change afterwards.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

public class AccountStatusRequest extends AccountHolder {
    private final AccountStatus status;

    public AccountStatusRequest(User account, AccountStatus status) {
        super(account);
        this.status = Preconditions.checkNotNull(status);
    }

    public AccountStatus getStatus() {
        return status;
    }

    /**
     * There are two outcomes: the user does not exist, or any other case.
     */
    public enum AccountStatus {
        USER_DOES_NOT_EXISTS,
        OTHER
    }
}
