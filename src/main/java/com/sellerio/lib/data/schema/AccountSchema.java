/*
 * Builds every table and index of an empty account database in createAll, and removes all tables
 * in dropAll. createAll sends its statements through TableBuilder, Index and the message table's
 * migration class. dropAll takes the table names from sqlite_master rather than from a fixed list,
 * so calling createAll after it starts from an empty schema.
 */
package com.sellerio.lib.data.schema;

import android.database.Cursor;

import com.sellerio.lib.data.migration.message.MessageTableMigration;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The account database at version 57. Queries that join tables read the columns of chat, user,
 * `group`, message and favorite_chat by position against the models' COLUMNS, so those tables
 * hold exactly those columns in that order.
 */
public final class AccountSchema {
    /**
     * Only the static methods are used, so no instance is ever made.
     */
    private AccountSchema() {}

    public static void createAll(SQLiteDatabase db) {
        new TableBuilder.Builder("user")
                .primaryKey("_id")
                .textColumn("jid", false)
                .textColumn("name", false)
                .integerColumn("last_online_time", true)
                .textColumn("avatar", true)
                .unique(new String[]{"jid"})
                .build().execute(db);
        // The jid column needs no index of its own, because SQLite already backs its UNIQUE
        // constraint with one.
        new Index("user", "name").execute(db);
        new Index("user", "avatar").execute(db);

        // No primary key is declared, so a contact row is found by its unique jid.
        new TableBuilder.Builder("contact")
                .textColumn("jid", true)
                .textColumnWithDefault("status", "normal")
                .unique(new String[]{"jid"})
                .build().execute(db);
        new Index("contact", "status").execute(db);

        // Each key, user_id and group_id may appear in at most one chat. SQLite treats NULLs as
        // distinct, so many chats may still leave user_id or group_id NULL.
        new TableBuilder.Builder("chat")
                .primaryKey("_id")
                .textColumn("key", true)
                .integerColumn("user_id", true)
                .integerColumn("group_id", true)
                .integerColumn("history_duration", true)
                .integerColumn("hide_messages", true)
                .integerColumnWithDefault("destruction_timeout", 0)
                .integerColumn("creation_time", true)
                .textColumn("otr_status", true)
                .integerColumn("otr_reset_time", true)
                .integerColumnWithDefault("sent_index", 0)
                .unique(new String[]{"key"})
                .unique(new String[]{"user_id"})
                .unique(new String[]{"group_id"})
                .build().execute(db);

        // The message table as its last migration step defines it.
        TableMigration message = new MessageTableMigration();
        // The table is created before its indexes, because an index needs its table to exist.
        message.createTable(db);
        message.createIndexes(db);

        // The unique chat_id allows at most one favorite row per chat.
        new TableBuilder.Builder("favorite_chat")
                .primaryKey("_id")
                .integerColumn("chat_id", true)
                .integerColumn("last_msg_id", true)
                .integerColumnWithDefault("new_msg_count", 0)
                .integerColumn("first_new_msg_id", true)
                .unique(new String[]{"chat_id"})
                .build().execute(db);

        // The unique pair lets the same guid belong to many chats, but only once within each chat.
        new TableBuilder.Builder("chat_member")
                .primaryKey("_id")
                .textColumn("guid", false)
                .integerColumn("user_id", false)
                .integerColumn("chat_id", false)
                .textColumn("chat_key", false)
                .integerColumn("last_sent_index", true)
                .integerColumn("target_sent_index", true)
                .unique(new String[]{"chat_key", "guid"})
                .build().execute(db);
        new Index("chat_member", "chat_key").execute(db);
        // This index on chat_id serves lookups of a chat's members by its id rather than by its
        // key.
        new Index("chat_member", "chat_id").execute(db);

        // The name is backquoted because GROUP is an SQL keyword.
        new TableBuilder.Builder("`group`")
                .primaryKey("_id")
                .textColumn("chat_key", false)
                .textColumn("name", false)
                .integerColumnWithDefault("active", 1)
                .integerColumn("owner_id", false)
                .unique(new String[]{"chat_key"})
                .build().execute(db);

        // Two jobs in the same queue cannot share a creation_time.
        new TableBuilder.Builder("job")
                .primaryKey("_id")
                .column("queue_id", false)
                .column("type", false)
                .column("data", true)
                .index("creation_time", false)
                .uniqueKey(new String[]{"queue_id", "creation_time"})
                .build().execute(db);

        // Holds one value per name.
        new TableBuilder.Builder("account_data")
                .textPrimaryKey("name")
                .column("value", true)
                .build().execute(db);
    }

    /**
     * Drops every table of the database: those createAll makes, the legacy ones of older versions
     * and any left half-way by a failed migration step.
     */
    public static void dropAll(SQLiteDatabase db) {
        // Names are gathered first and dropped only after the cursor is closed, so no table is
        // dropped while sqlite_master is still being read.
        List<String> tables = new ArrayList<>();
        // The underscore is escaped because it is a LIKE wildcard. Only names that literally begin
        // with "sqlite_" are skipped, which are SQLite's internal tables; a table named
        // "sqliteXlog" would still be dropped.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name != 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String table : tables) {
            // Each name is backquoted so that a table named after a keyword, such as group, can
            // still be dropped.
            new DropTable("`" + table + "`").execute(db);
        }
    }
}
