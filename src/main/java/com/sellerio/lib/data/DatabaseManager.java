/*
 * Builds passphrase configs and passes them on. The shared-database config goes to the receiver,
 * and a per-account config keyed by the account id goes to the lifecycle together with the
 * account; closing is forwarded unchanged.
 */
package com.sellerio.lib.data;

import com.sellerio.lib.data.model.Account2;
import com.sellerio.sdk.utils.Preconditions;

public class DatabaseManager {
    private final DbConfigReceiver configReceiver;
    private final DbLifecycle accountLifecycle;

    public DatabaseManager( DbConfigReceiver configReceiver, DbLifecycle accountLifecycle ) {
        this.configReceiver = Preconditions.checkNotNull(configReceiver);
        this.accountLifecycle = Preconditions.checkNotNull(accountLifecycle);
    }

    public void setupCommonDb() {
        CommonDbConfig config = new CommonDbConfig();
        this.configReceiver.onConfigReady(config);
    }

    public void openAccount( Account2 account ) {
        // A new config is built on every call, from account.id alone.
        AccountDbConfig config = new AccountDbConfig(account.id);
        this.accountLifecycle.openAccount(account, config);
    }

    public void closeAllAccounts() {
        this.accountLifecycle.closeAll();
    }

    public void closeAccount( Account2 account ) {
        this.accountLifecycle.closeAccount(account);
    }

    /**
     * Implemented by the common provider, which opens its database on the first config it
     * receives.
     */
    public static interface DbConfigReceiver {
        public void onConfigReady( DbConfig config );
    }

    public static interface DbLifecycle {
        public void openAccount(Account2 account, DbConfig config);
        public void closeAll();
        public void closeAccount(Account2 account);
    }
}
