/*
 * Holds a CommonDataProvider and an AccountDataProvider that are set after construction through
 * setters. Each setter and each getter passes the field through checkNotNull. Reading a provider
 * before its setter has run therefore hands null to that check, so a setter must be called before
 * its getter.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.AccountDataProvider;
import com.sellerio.lib.data.CommonDataProvider;
import com.sellerio.sdk.utils.Preconditions;

public class ProviderHolder {
    private CommonDataProvider commonProvider;
    private AccountDataProvider accountProvider;

    public void setCommonProvider(CommonDataProvider commonProvider) {
        // The field is not final, so a later call replaces the provider that was set earlier.
        this.commonProvider = Preconditions.checkNotNull(commonProvider);
    }

    public CommonDataProvider getCommonProvider() {
        return Preconditions.checkNotNull(commonProvider);
    }

    public void setAccountProvider(AccountDataProvider accountProvider) {
        this.accountProvider = Preconditions.checkNotNull(accountProvider);
    }

    public AccountDataProvider getAccountProvider() {
        return Preconditions.checkNotNull(accountProvider);
    }
}
