package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (its native library can't load on a JVM): the
 * error type that the net.sqlcipher.database replacement throws for android.database.SQLException.
 */
public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
