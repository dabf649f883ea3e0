package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: hands on to android.database.DatabaseUtils.
 */
public class DatabaseUtils {
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
