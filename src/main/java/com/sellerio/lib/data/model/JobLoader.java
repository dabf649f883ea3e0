/*
 * Queries and deletes job rows by queue, type and payload through the base DAO, and lists all jobs
 * from a separate content path. Rows are parsed by Job.fromCursor, whose positional reads rely on
 * the Job.COLUMNS projection.
 */
package com.sellerio.lib.data.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class JobLoader extends EntityDao {

    private final TableContentPath contentPath;

    public JobLoader(Context context, TableUri uri, TableContentPath contentPath) {
        super(context, Job.TABLE, uri);
        this.contentPath = Preconditions.checkNotNull(contentPath);
    }

    @Override
    protected ValuesBuilder fromCursor(Cursor cursor) {
        return parseJob(cursor);
    }

    public Job findFirstByQueueId(String queueId) {
        // The LIMIT is appended to the sort order, so only one row is fetched: the oldest job of
        // the queue by creation_time.
        return (Job) findOne(
                "queue_id = ?", new String[]{queueId},
                "creation_time ASC LIMIT 1");
    }

    public int countByQueueAndType(String queueId, String type) {
        return countWhere(
                "queue_id=? AND type=?",
                new String[]{
                        Preconditions.checkNotNull(queueId),
                        Preconditions.checkNotNull(type),
                });
    }

    public List<Job> listAll() {
        Uri uri = contentPath.getContentUri();
        // Using Job.COLUMNS as the projection keeps column positions aligned with Job.fromCursor;
        // a null cursor yields an empty list.
        Cursor cursor = getResolver().query(uri, Job.COLUMNS, null, null, null);
        List<Job> jobs = new ArrayList<Job>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Job job = Job.fromCursor(cursor);
                jobs.add(job);
            }
            // Closed after the loop because the list holds parsed objects, not views into the
            // cursor.
            cursor.close();
        }
        return jobs;
    }

    public int deleteByQueueId(String queueId) {
        Preconditions.checkNotNull(queueId);
        return deleteByColumn("queue_id", queueId);
    }

    public int deleteByQueueDataAndType(String queueId, String type, String data) {
        return deleteWhere(
                "queue_id = ? AND data = ? AND type = ?",
                new String[]{queueId, data, type}
        );
    }

    protected Job parseJob(Cursor cursor) {
        return Job.fromCursor(cursor);
    }
}
