package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type its queries return. Here it is an
 * android.database.Cursor handed on from android.database.sqlite.
 */
public interface Cursor extends android.database.Cursor {
}
