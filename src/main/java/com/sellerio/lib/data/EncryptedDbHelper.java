/*
 * Opens an SQLCipher database with the current passphrase. When that fails, it re-encrypts the
 * file from each older passphrase in the config and then retries once. Re-encryption exports the
 * data into a sibling file under the current key, copies the schema version across, and swaps that
 * file in place of the original. If no older passphrase works, the file is deleted, so the retry
 * starts from a new empty database.
 */
package com.sellerio.lib.data;

import android.content.Context;
import android.util.Log;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * A base SQLiteOpenHelper that can re-encrypt the database. 
 */
public abstract class EncryptedDbHelper extends SQLiteOpenHelper {
    private final String databaseName;
    private final Context context;
    private final DbConfig config;
    /**
     * Read once from index 0 in the constructor; every open and re-encryption targets this value.
     */
    private final String passphrase;
    private final DbOpener readableOpener = new DbOpener() {
        @Override
        public SQLiteDatabase open() {
            return EncryptedDbHelper.this.getReadableDatabase(EncryptedDbHelper.this.passphrase);
        }
    };
    private final DbOpener writableOpener = new DbOpener() {
        @Override
        public SQLiteDatabase open() {
            return EncryptedDbHelper.this.getWritableDatabase(EncryptedDbHelper.this.passphrase);
        }
    };
    
    public EncryptedDbHelper (
        Context context, 
        final String databaseName, 
        final DbConfig config,
        SQLiteDatabase.CursorFactory factory, 
        int version) 
    {
        super(context, databaseName, factory, version);
        this.context = Preconditions.checkNotNull(context);
        this.databaseName = Preconditions.checkNotNull(databaseName);
        this.config = Preconditions.checkNotNull(config);
        this.passphrase = this.config.getPassphrase(0);
    }
    
    public SQLiteDatabase getReadable() {
        return open(this.readableOpener);
    }

    public SQLiteDatabase getWritable() {
        return open(this.writableOpener);
    }
    
    /**
     * Only SQLiteException triggers recovery, and other errors pass through. A second failure
     * after recovery is logged and rethrown.
     */
    private SQLiteDatabase open( DbOpener opener ) {
        SQLiteDatabase db;
        try {
            db = opener.open();
        }
        catch( SQLiteException ex ) {
            // error occurred opening the database.
            // The database may be stored using a different passphrase. Try to recover it, then reopen it.
            Log.e("SF.db", "error opening database, try to recover it", ex);
            recoverDatabase();

            try {
                db = opener.open();
            }
            catch( SQLiteException ex2 ) {
                Log.e("SF.db", "recover database failed, still can't open it", ex2);
                throw ex2;
            }
        }
        
        return db;
    }
    
    private void recoverDatabase() {
        File dbFile = this.context.getDatabasePath(this.databaseName);
        // Index 0 is skipped because it is the passphrase that just failed. With a count of 3 this
        // tries indices 1 and 2 and stops at the first success.
        for( int i = 1; i < this.config.getDatabaseCount(); i++ ) {
            String oldPassphrase = null;
            try {
                oldPassphrase = this.config.getPassphrase(i);
            }
            catch( Exception ex ) {
                CoreManager.getInstance().getEventLogger().reportException(new RuntimeException(ex));
                // A failing passphrase lookup ends the loop, which then falls through to deleting
                // the file as if no candidate had worked.
                break;
            }

            boolean success = reencrypt(dbFile, oldPassphrase, this.passphrase);
            if( success ) return;
        }

        // No candidate worked, so the file is removed and the reopen creates a fresh database
        // through onCreate.
        if( dbFile.exists() ) {
            dbFile.delete();
        }
    }

    private boolean reencrypt( File dbFile, String srcDbPassphrase, String dstDbPassphrase ) {
        SQLiteDatabase db = null;
        File createdFile = null;
        boolean success = false;
        try {
            // Opening with the wrong passphrase raises SQLiteException here, which makes this
            // candidate return false.
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), srcDbPassphrase, null, SQLiteDatabase.OPEN_READWRITE);
            File reEncryptedFile = new File(dbFile.getAbsolutePath() + "_");
            // If a sibling file with this name already exists, createNewFile returns false and
            // this candidate is skipped.
            if( !reEncryptedFile.createNewFile() ) {
                // can't create encrypted file.
                return false;
            }
            createdFile = reEncryptedFile;
            
            // The version is read here and written onto the new file below, so the helper sees the
            // same schema version after the swap.
            int version = db.getVersion();
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", reEncryptedFile.getAbsolutePath(), dstDbPassphrase));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted");
            db.close();
            
            db =  SQLiteDatabase.openOrCreateDatabase(reEncryptedFile, dstDbPassphrase, null);
            db.setVersion(version);
            db.close();
            db = null;
            
            success = dbFile.delete() && reEncryptedFile.renameTo(dbFile);
            return success;
        }
        catch( SQLiteException ex ) {
            return false;
        }
        catch( IOException ex ) {
            return false;
        }
        finally {
            if( db != null ) db.close();
            // The copy is removed only while the original still exists. If the original was
            // deleted but the rename failed, the copy stays on disk.
            if( createdFile != null && !success && dbFile.exists() ) createdFile.delete();
        }
    }

    private static interface DbOpener {
        SQLiteDatabase open();
    }
}
