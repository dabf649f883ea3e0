/*
 * Only executeInsert and executeUpdateDelete turn errors into net.sqlcipher types through
 * SQLiteDatabase.call; binds and close go straight through.
 */
package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands each call on to an
 * android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public long executeInsert() {
        return SQLiteDatabase.call(statement::executeInsert);
    }

    public int executeUpdateDelete() {
        return SQLiteDatabase.call(statement::executeUpdateDelete);
    }

    public void close() {
        statement.close();
    }
}
