/*
 * Rebuilds group membership as chat_member rows and repoints them from groups to chats. copyData
 * copies the old rows as they are, then rewrites chat_id, which still holds a group id, to the _id
 * of the chat whose group_id equals it. Chat rows carrying group_id must therefore already exist
 * when it runs.
 */
package com.sellerio.lib.data.c.e;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class GroupMemberMigration extends TableMigration {
    public GroupMemberMigration() {
        super("group_member");
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("chat_member")
                .primaryKey("_id")
                .integerColumn("chat_id", false)
                .integerColumn("user_id", false)
                .textColumn("guid", false)
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("chat_member", "chat_id").create(db);
        new Index("chat_member", "guid").create(db);
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        db.execSQL("INSERT INTO chat_member SELECT * FROM " + oldTableName);
        // Example: an old row with chat_id 7, where the chat row has _id 3 and group_id 7, ends up
        // with chat_id 3. When no chat matches, the subquery yields no row and chat_id becomes
        // NULL.
        db.execSQL("UPDATE chat_member SET chat_id = (SELECT _id FROM chat WHERE chat.group_id = chat_member.chat_id)");
    }
}
