package com.sellerio.lib.data;

/**
 * Provides the passphrases with which re-encryption will be tried when the database can't be opened.
 */
public interface DbConfig {
    /**
     * Gets the total number of passphrases.
     */
    int getDatabaseCount();

    /**
     * Gets the i-th passphrase; index 0 is the current one.
     */
    String getPassphrase( int i );
}
