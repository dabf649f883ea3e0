/*
 * Lists users that have a contact entry, matched on jid and ordered by name. Any caller selection
 * is appended as the WHERE clause, while projection and sortOrder are ignored. The cursor watches
 * the contact DAO's contacts path.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;

public class UserProvider extends TableHandler {

    public UserProvider(DbAccess dbAccess, TableContentPath contentUri) {
        super(dbAccess, contentUri);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The INNER JOIN drops users without a contact row. It yields one row per matching contact
        // row, so two contacts with the same jid repeat the user.
        String sql = "SELECT user.* "
                + "FROM user "
                + "INNER JOIN contact ON contact.jid = user.jid"
                + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                + " ORDER BY user.name ASC";
        Cursor cursor = readableDb().rawQuery(sql, selectionArgs);
        // The notification URI is set only on a non-null cursor. A null result is returned as is.
        if (cursor != null) {
            Uri chatContentUri = CoreManager.getInstance().getContactDao().getContactsPath().getContentUri();
            cursor.setNotificationUri(resolver(), chatContentUri);
        }
        return cursor;
    }
}
