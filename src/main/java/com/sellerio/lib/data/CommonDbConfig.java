/*
 * Supplies the three candidate passphrases for the shared database. Index 0 is the current one,
 * derived with the crypto manager, and indices 1 and 2 are older candidates tried during recovery.
 */
package com.sellerio.lib.data;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.crypto.CryptoException;

public class CommonDbConfig implements DbConfig {
    @Override
    public int getDatabaseCount() {
        return 3;
    }

    @Override
    public String getPassphrase( int index ) {
        if( index == 0 ) {
            String dbName = "commonDb";
            try {
                return CoreManager.getInstance().getCryptoManager().hash(dbName);
            }
            catch( CryptoException ex ) {
                throw new RuntimeException(ex);
            }
        }

        if( index == 1 ) {
            String dbName = "commonDb";
            return CoreManager.getInstance().getDataCipher().hashWithDefaultKey(dbName);
        }

        if( index == 2 ) {
            return "";
        }

        // Any index other than 0, 1 or 2 fails here.
        throw new IndexOutOfBoundsException();
    }
}
