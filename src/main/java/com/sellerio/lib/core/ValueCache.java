/*
 * Keeps one mutable string holder per chat id. Entries are created on the first request and never
 * removed; later calls for that id return the same Entry, so values set there are seen by them.
 */
package com.sellerio.lib.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValueCache {

    private final Map<Long, Entry> entries = new ConcurrentHashMap<Long, Entry>();

    public Entry getOrCreate(long chatId) {
        Entry entry = entries.get(chatId);
        if (entry == null) {
            entry = new Entry();
            entries.put(chatId, entry);
        }
        return entry;
    }

    public static class Entry {

        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

}
