package com.sellerio.sdk.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CursorUtils {

    public interface ItemReader<TItem> {
        TItem read(Cursor c);
    }

    public static <TItem> Collection<TItem> readAll(Cursor c, ItemReader<TItem> reader) {
        final List<TItem> items;
        // A null cursor gives an empty list.
        if (c == null) {
            items = new ArrayList<>(0);
        }
        else {
            try {
                int count = c.getCount();
                items = new ArrayList<>(count);
                // Reading starts from the cursor's current position. A fresh cursor sits before
                // the first row, so every row is read.
                while (c.moveToNext()) {
                    TItem item = reader.read(c);
                    items.add(item);
                }
            } finally {
                // The cursor is closed even when reader throws. Callers must not use it
                // afterwards.
                c.close();
            }
        }
        return items;
    }
}
