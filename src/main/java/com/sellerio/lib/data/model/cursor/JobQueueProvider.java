/*
 * Returns job rows grouped so that each queue_id yields one row. Every query argument is ignored,
 * and no notification URI is set on the cursor.
 */
package com.sellerio.lib.data.model.cursor;

import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.ContentPath;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableHandler;

public class JobQueueProvider extends TableHandler {

    public JobQueueProvider(DbAccess dbAccess, TableContentPath contentUri) {
        super(dbAccess, contentUri);
    }

    @Override
    protected void registerUris(UriCodeRegistry codeRegistry, ContentPath contentUri) {
        codeRegistry.addUri(contentUri.getAuthority(), contentUri.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The SQL is fixed, with no bound arguments. Projection, selection, selectionArgs and
        // sortOrder have no effect.
        String sql = "SELECT * FROM job GROUP BY queue_id HAVING MIN(creation_time)";
        return readableDb().rawQuery(sql, null);
    }

}
