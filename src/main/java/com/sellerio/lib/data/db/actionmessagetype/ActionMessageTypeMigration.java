/*
 * Rewrites every message row whose type is 'action'. Each row's data column is parsed as a JSON
 * object, and that object's "type" string either deletes the row or becomes the row's new type.
 * The cursor is closed in finally, even when parsing or a write throws.
 */
package com.sellerio.lib.data.db.actionmessagetype;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ActionMessageTypeMigration
{
    public void fixActionMessageTypes(final SQLiteDatabase db) throws SQLException
    {
        // Column 0 is _id and column 1 is data, in the order of the projection array.
        final Cursor cur = db.query("message", new String[] {"_id", "data"}, "type = 'action'", null, null, null, null);
        if (cur != null) {
            try {
                JsonObject obj;
                long roomId;
                String actionType;
                final Gson gson = new Gson();

                while (cur.moveToNext()) {
                    roomId = cur.getLong(0);
                    obj = gson.fromJson(cur.getString(1), JsonObject.class);
                    // Data that is not a JSON object, or that has no "type" member, throws here
                    // and ends the pass.
                    actionType = obj.get("type").getAsString();

                    // OTR actions are dropped; every other action takes its JSON type as the message type
                    if ("otr-handshake-requested".equals(actionType) || "otr-started".equals(actionType)) {
                        db.delete("message", "_id = " + roomId, null);
                    } else {
                        final ContentValues values = new ContentValues();
                        values.put("type", actionType);
                        db.update("message", values, "_id = " + roomId, null);
                    }
                }
            } finally {
                cur.close();
            }
        }
    }
}
