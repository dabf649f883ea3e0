/*
 * Each instance wraps one android.database.sqlite database, which the static openers build. Most
 * calls go through call, and SQLiteOpenHelper and SQLiteStatement use it too, so the same error
 * types come out everywhere. insert, beginTransaction, setTransactionSuccessful, getVersion,
 * isReadOnly and close go straight to Android without that translation.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteConstraintException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library can't load on a
 * JVM): hands each call on to android.database.sqlite.SQLiteDatabase. Passphrases are accepted and not
 * applied, so files are plain SQLite. "ATTACH ... KEY '...'" attaches without a key, and
 * "SELECT sqlcipher_export('db')" copies the main database's tables, indexes and rows into the attached
 * one. Errors come out as the net.sqlcipher exception types.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\s.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$");

    /** SQLCipher's cursor factory; only the type is used (always null here). */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
    public static void loadLibs(android.content.Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(call(() -> android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, db -> { })));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(call(() -> android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)));
    }

    public void execSQL(String sql) {
        call(() -> { db.execSQL(sql); return null; });
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            call(() -> { export(export.group(1)); return null; });
            return;
        }
        Matcher attach = ATTACH_KEY.matcher(sql);
        execSQL(attach.matches() ? attach.group(1) : sql);
    }

    private void export(String schema) {
        List<String[]> objects = new ArrayList<>();
        android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        for (String[] object : objects) {
            // Unlike SQLCipher's native export, each object is recreated by putting the schema
            // name after its CREATE keyword and type, so CREATE UNIQUE INDEX x becomes CREATE
            // UNIQUE INDEX db.x. Each table's rows are then copied with INSERT ... SELECT. The
            // query sorts tables first, so they exist before their indexes.
            db.execSQL(object[2].replaceFirst("(?i)^(CREATE\\s+(UNIQUE\\s+)?\\w+\\s+)", "$1" + schema + "."));
            if ("table".equals(object[0])) {
                db.execSQL("INSERT INTO " + schema + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
            }
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(call(() -> db.compileStatement(sql)));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return call(() -> new CipherCursor(db.rawQuery(sql, args)));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] args,
                                      String groupBy, String having, String orderBy) {
        return call(() -> new CipherCursor(db.query(table, columns, selection, args, groupBy, having, orderBy)));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return call(() -> db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> db.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        call(() -> { db.endTransaction(); return null; });
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        call(() -> { db.setVersion(version); return null; });
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    /** Runs an android.database.sqlite call and rethrows its errors as the net.sqlcipher types. */
    static <T> T call(Callable<T> action) {
        try {
            return action.call();
        } catch (SQLiteConstraintException e) {
            throw new net.sqlcipher.database.SQLiteConstraintException(e.getMessage(), e);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
