/*
 * Recreates chat_member with a target_sent_index column and copies rows over unchanged from the
 * table named by newTableName.
 */
package com.sellerio.lib.data.db.chatmembersentindex;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatMemberSentIndexMigration extends TableMigration
{
    public ChatMemberSentIndexMigration() {
        super("chat_member");
    }

    /**
     * INSERT with SELECT * and no column list maps columns by position. The source must therefore
     * have exactly the seven columns, target_sent_index included, in the order createTable
     * declares them.
     */
    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        db.execSQL("INSERT INTO chat_member SELECT * FROM " + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        // This builder declares no index, and createIndexes covers only chat_key and chat_id, so
        // guid is left unindexed.
        new TableBuilder.Builder("chat_member")
            .addIntegerColumn("_id", true)
            .addTextColumn("guid", false)
            .addLongColumn("user_id", false)
            .addLongColumn("chat_id", false)
            .addTextColumn("chat_key", false)
            .addLongColumn("last_sent_index", true)
            .addLongColumn("target_sent_index", true)
            .build()
            .create(db);
    }

    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {
        new Index("chat_member", "chat_key").create(db);
        new Index("chat_member", "chat_id").create(db);
    }
}
