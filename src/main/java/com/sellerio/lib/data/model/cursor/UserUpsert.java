package com.sellerio.lib.data.model.cursor;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.ScopedProvider;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SqlHelper;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Handles inserting or updating multiple users in the user table.
 * <p>
 * It accepts ContentValues describing users for insertion into the user table.
 * This is a bulkInsert() operation.
 */
public class UserUpsert extends ScopedProvider {
    private final DbAccess db;

    public UserUpsert(DbAccess db, TableUri table) {
        super(table, User.table, db);
        this.db = Preconditions.checkNotNull(db);
    }

    @Override
    public int bulkInsert(int uriCode, Uri uri, ContentValues[] contentValues) {
        int numInserted = 0;
        SQLiteDatabase sqlDb = db.getWritableDb();
        sqlDb.beginTransaction();

        SQLiteStatement insertStatement = null;
        SQLiteStatement updateStatement = null;

        try {
            insertStatement = sqlDb.compileStatement("INSERT OR IGNORE INTO " + "user"
                + " ("
                + "jid" + ", "
                + "name" + ", "
                + "avatar" + ", "
                + "last_online_time" + ") VALUES (?, ?, ?, ?)");
            updateStatement = sqlDb.compileStatement("UPDATE " + "user" + " SET "
                + "name" + " = COALESCE(?, " + "name" + "), "
                + "avatar" + " = ?, "
                + "last_online_time" + " = ?"
                + " WHERE " + "jid" + " = ?");

            for (ContentValues contentValue : contentValues) {
                String jid = contentValue.getAsString("jid");
                String avatar = contentValue.getAsString("avatar");
                Long lastOnline = contentValue.getAsLong("last_online_time");
                String name = contentValue.getAsString("name");

                // When no name is given, an existing user's name is kept by the UPDATE.

                // Perform what amounts to an "UPDATE OR INSERT" on the user.
                SqlHelper.bindOptionalString(updateStatement, 1, TextUtils.isEmpty(name) ? null : name);
                SqlHelper.bindOptionalString(updateStatement, 2, avatar);
                SqlHelper.bindOptionalLong(updateStatement, 3, lastOnline);
                updateStatement.bindString(4, jid);

                // The UPDATE runs first, and only a jid with no matching row falls through to the
                // insert.
                int rowsUpdated = updateStatement.executeUpdateDelete();
                // Bindings are cleared after each run, so no value from one user carries into the
                // next.
                updateStatement.clearBindings();

                if (rowsUpdated == 0) {
                    // The UPDATE statement did not match any existing entries, so execute an
                    // INSERT with the same values.
                    if (TextUtils.isEmpty(name)) {
                        // Default username to the local part of the jid.
                        name = EmailUtils.getLocalPart(jid);
                    }
                    insertStatement.bindString(1, jid);
                    insertStatement.bindString(2, name);
                    SqlHelper.bindOptionalString(insertStatement, 3, avatar);
                    SqlHelper.bindOptionalLong(insertStatement, 4, lastOnline);
                    // OR IGNORE skips the row on a constraint conflict instead of raising an
                    // error.
                    insertStatement.executeInsert();
                    insertStatement.clearBindings();
                }

                numInserted++;
            }
            // Reached only when every entry succeeded. After a SQLException, endTransaction rolls
            // back all writes and numInserted is reset, so listeners are not notified.
            sqlDb.setTransactionSuccessful();
        } catch (SQLException e) {
            // Report errors but don't rethrow.
            e.printStackTrace();
            numInserted = 0;
        } finally {
            if (insertStatement != null) {
                insertStatement.close();
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            sqlDb.endTransaction();
        }

        // The notification goes to the settings store's user path.
        if (numInserted > 0) {
            // Notify listeners that we actually did stuff.
            Uri timelineUri = CoreManager.getInstance().getContactDao()
                    .getUserPath().getContentUri();
            db.getResolver().notifyChange(timelineUri, null);
        }

        return numInserted;
    }
}
