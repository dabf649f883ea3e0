/*
 * Gives table handlers the content resolver and the readable or writable database they need.
 */
package com.sellerio.lib.data.base;

import android.content.ContentResolver;

import net.sqlcipher.database.SQLiteDatabase;

public interface DbAccess {
    ContentResolver getResolver();
    SQLiteDatabase getReadableDb();
    SQLiteDatabase getWritableDb();
}
