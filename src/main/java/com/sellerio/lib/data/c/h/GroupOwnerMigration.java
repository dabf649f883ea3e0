/*
 * Rebuilds the group table, replacing the self_guid and owner_guid text columns with an integer
 * owner_id. During the copy, each old owner_guid is resolved to a user through chat_member.
 */
package com.sellerio.lib.data.c.h;

import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class GroupOwnerMigration extends TableMigration {
    public GroupOwnerMigration() {
        super("`group`");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // The left join keeps groups whose owner_guid matches no chat_member guid, giving them a
        // NULL owner_id. If several members share that guid, the group row repeats and the
        // duplicate _id makes the insert fail. chat_member must already exist when this runs.
        db.execSQL("insert into `group` (_id, chat_key, name, active, owner_id) " +
                "select " + oldTableName + "._id, " + oldTableName + ".chat_key, " + oldTableName + ".name, " +
                oldTableName + ".active, chat_member.user_id from " + oldTableName + " left join chat_member on chat_member" +
                ".guid = " + oldTableName + ".owner_guid");
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("`group`")
                .primaryKey("_id")
                .textColumn("chat_key", false)
                .textColumn("name", false)
                .integerDefaultColumn("active", 1)
                .integerColumn("owner_id", false)
                .unique(new String[]{"chat_key"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {

    }
}
