package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteConstraintException: thrown for
 * android.database.sqlite.SQLiteConstraintException by this replacement.
 */
public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
