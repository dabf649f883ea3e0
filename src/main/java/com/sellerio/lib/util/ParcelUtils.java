/*
 * Writes and reads booleans, nullable longs, DateTimes and lists to a Parcel as plain ints and
 * longs. Reads must follow the same order as the writes, since each reader consumes exactly the
 * fields its writer put.
 */
package com.sellerio.lib.util;

import android.os.Parcel;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Parcel helpers for values Parcel has no method for. Nullable values are written as a presence
 * flag followed by the value.
 */
public final class ParcelUtils {
    private ParcelUtils() {}

    public interface ItemWriter<T> {
        void write(T item, Parcel dest);
    }

    public interface ItemReader<T> {
        T read(Parcel source);
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel source) {
        // Any non-zero int reads back as true.
        return source.readInt() != 0;
    }

    public static void writeNullableLong(Parcel dest, Long value) {
        // A null value writes only the flag 0; the value 42 writes the flag 1, then the long 42.
        writeBoolean(dest, value != null);
        if (value != null) {
            dest.writeLong(value);
        }
    }

    public static Long readNullableLong(Parcel source) {
        return readBoolean(source) ? source.readLong() : null;
    }

    /**
     * Stored as epoch milliseconds; the time zone is not kept.
     */
    public static void writeDateTime(Parcel dest, DateTime value) {
        // A null DateTime becomes a null long, so it takes the nullable-long layout.
        writeNullableLong(dest, value != null ? value.getMillis() : null);
    }

    public static DateTime readDateTime(Parcel source) {
        Long millis = readNullableLong(source);
        // The rebuilt DateTime uses the default time zone of the reading process.
        return millis != null ? new DateTime(millis) : null;
    }

    public static <T> void writeCollection(Collection<T> items, Parcel dest, ItemWriter<T> writer) {
        // The count comes first so readList knows how many items follow.
        dest.writeInt(items.size());
        for (T item : items) {
            writer.write(item, dest);
        }
    }

    public static <T> ArrayList<T> readList(Parcel source, ItemReader<T> reader) {
        int size = source.readInt();
        // A negative count from a mismatched parcel makes the ArrayList constructor throw.
        ArrayList<T> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(reader.read(source));
        }
        return items;
    }
}
