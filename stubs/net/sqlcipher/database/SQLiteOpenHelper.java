/*
 * An anonymous Android helper passes its callbacks on to the abstract methods. wrap keeps one
 * wrapper for each Android database object, so the callbacks and the getters hand out the same
 * SQLiteDatabase.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: hands on to
 * android.database.sqlite.SQLiteOpenHelper. The passphrase is accepted and not applied. As in SQLCipher
 * 3.x, a downgrade goes to onUpgrade, and a file that can't be opened throws SQLiteException to the caller
 * (no file is deleted here).
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase current;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version, db -> { }) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (current == null || current.db != db) {
            current = new SQLiteDatabase(db);
        }
        return current;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(SQLiteDatabase.call(helper::getReadableDatabase));
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(SQLiteDatabase.call(helper::getWritableDatabase));
    }

    public synchronized void close() {
        helper.close();
    }
}
