package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: thrown for
 * android.database.sqlite.SQLiteException by this replacement.
 */
public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
