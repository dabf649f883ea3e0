/*
 * Supplies the candidate passphrases for one account's encrypted database. There are four
 * candidates: index 0 is the current one, and indices 1 to 3 are tried in turn when the file
 * cannot be opened with it.
 */
package com.sellerio.lib.data;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.crypto.CryptoException;

public class AccountDbConfig implements DbConfig {
    private final long accountId;
    
    public AccountDbConfig( long accountId ) {
        this.accountId = accountId;
    }

    @Override
    public int getDatabaseCount() {
        return 4;
    }

    @Override
    public String getPassphrase( int index ) {
        // Index 0 puts the id into the template, so id 42 hashes the string "account{42}Db". A
        // CryptoException is rethrown unchecked.
        if( index == 0 ) {
            // using account id to generate the database passphrase. 
            String dbName = "account{account_id}Db".replace("account_id", Long.toString(this.accountId));
            try {
                return CoreManager.getInstance().getCryptoManager().hash(dbName);
            }
            catch( CryptoException ex ) {
                throw new RuntimeException(ex);
            }
        }
        
        if( index == 1 ) {
            String dbName = "account{account_id}Db";
            try {
                return CoreManager.getInstance().getCryptoManager().hash(dbName);
            }
            catch( CryptoException ex ) {
                throw new RuntimeException(ex);
            }
        }

        if( index == 2 ) {
            String dbName = "account{account_id}Db";
            return CoreManager.getInstance().getDataCipher().hashWithDefaultKey(dbName);
        }

        if( index == 3 ) {
            return "";
        }

        // Any index outside 0 to 3 fails here.
        throw new IndexOutOfBoundsException();
    }
}
