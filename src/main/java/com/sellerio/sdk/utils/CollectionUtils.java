/*
 * Static loops over collections that search, filter, convert and key items. Most walk the input
 * once in iteration order and return a new list, set or map. removeIf instead edits the given
 * collection, and nullToEmpty may return its own argument. Only transformNullable and nullToEmpty
 * accept a null collection.
 */
package com.sellerio.sdk.utils;

import com.sellerio.lib.util.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {}

    /**
     * Stops at the first item the predicate accepts; an empty collection gives false.
     */
    public static <TItem> boolean contains(Collection<TItem> items, Predicate<TItem> pred) {
        for (TItem i : items) {
            if (pred.test(i)) {
                return true;
            }
        }
        return false;
    }

    public interface Transformer<IN, OUT> {
        OUT apply(IN item);
    }

    public static <IN, OUT> List<OUT> transform(Collection<IN> items, Transformer<IN, OUT> t) {
        return transform(items, t, null);
    }

    /**
     * The predicate screens inputs before conversion, so rejected items never reach the
     * transformer, and a null predicate keeps all of them. Output order follows iteration order.
     */
    public static <IN, OUT> List<OUT> transform(Collection<IN> items, Transformer<IN, OUT> t, Predicate<IN> pred) {
        int size = items.size();
        List<OUT> result = new ArrayList<>(size);
        for (IN i : items) {
            if (pred != null && !pred.test(i)) {
                continue;
            }
            OUT o = t.apply(i);
            result.add(o);
        }
        return result;
    }

    /**
     * Passes null through instead of failing, so callers can tell "no data" apart from an empty
     * list.
     */
    public static <IN, OUT> List<OUT> transformNullable(Collection<IN> items, Transformer<IN, OUT> t) {
        if (items == null) {
            return null;
        }
        return transform(items, t);
    }

    /**
     * Outputs go into a HashSet, so equal results collapse and order is lost: three items that
     * convert to 1, 2 and 1 give a set of two.
     */
    public static <IN, OUT> Set<OUT> collect(Collection<IN> items, Transformer<IN, OUT> t) {
        Set<OUT> result = new HashSet<>();
        for (IN i : items) {
            OUT o = t.apply(i);
            result.add(o);
        }
        return result;
    }

    public interface Predicate<T> {
        boolean test(T t);
    }

    public static <T> ArrayList<T> filter(Collection<T> items, Predicate<T> pred) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            boolean passes = pred.test(item);
            if (passes) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns whatever the iterator yields first, which for an unordered collection is not a fixed
     * item. An empty collection gives null, and so does a null first element.
     */
    public static <T> T first(Collection<T> items) {
        Iterator<T> iter = items.iterator();
        T first = iter.hasNext() ? iter.next() : null;
        return first;
    }

    /**
     * Presizing the array lets toArray fill it instead of allocating another.
     */
    public static String[] toArray(Collection<String> keys) {
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Unlike Predicate, this judges the converted value, so map can drop items by what they
     * became.
     */
    public interface ItemFilter<IN, OUT> {
        boolean acceptsOutput(OUT output);
    }

    public interface IdentityKeyMapper<V, K> {
        K getKey(V value);
    }

    public static <IN, OUT> ArrayList<OUT> map(Collection<IN> items, Converter<IN, OUT> converter) {
        return map(items, converter, null);
    }

    /**
     * A null filter keeps every output.
     */
    public static <IN, OUT> ArrayList<OUT> map(Collection<IN> items, Converter<IN, OUT> converter, ItemFilter<IN, OUT> filter) {
        ArrayList<OUT> result = new ArrayList<>(items.size());
        for (IN item : items) {
            OUT o = converter.convert(item);
            // Conversion runs for every item, including those the filter then drops.
            if (filter == null || filter.acceptsOutput(o)) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Works like map with no filter, but equal converted values are kept once.
     */
    public static <IN, OUT> HashSet<OUT> mapToSet(Collection<IN> items, Converter<IN, OUT> converter) {
        HashSet<OUT> result = new HashSet<>();
        for (IN item : items) {
            result.add(converter.convert(item));
        }
        return result;
    }

    /**
     * The first item that passes, or null.
     */
    public static <T> T find(Collection<T> items, Predicate<T> pred) {
        for (T item : items) {
            if (pred.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T> int countMatching(Collection<T> items, Predicate<T> pred) {
        return filter(items, pred).size();
    }

    /**
     * There is no predicate, so every item is keyed; when two items share a key, the last one
     * wins.
     */
    public static <K, V> Map<K, V> toMap(Collection<V> items, IdentityKeyMapper<V, K> mapper) {
        return toFilteredMap(items, mapper, null);
    }

    /**
     * Items failing the predicate (a null one keeps all) are left out; a later item replaces an
     * earlier one with the same key.
     */
    public static <K, V> Map<K, V> toFilteredMap(Collection<V> items, IdentityKeyMapper<V, K> mapper, Predicate<V> pred) {
        Map<K, V> result = new HashMap<>();
        for (V item : items) {
            if (pred == null || pred.test(item)) {
                result.put(mapper.getKey(item), item);
            }
        }
        return result;
    }

    /**
     * Removes through the iterator, so the collection's iterator must support remove; otherwise it
     * throws as soon as an item matches.
     */
    public static <T> void removeIf(Collection<T> items, Predicate<T> pred) {
        Iterator<T> iter = items.iterator();
        while (iter.hasNext()) {
            if (pred.test(iter.next())) {
                iter.remove();
            }
        }
    }

    /**
     * A null argument gives the shared immutable empty list, so callers must not add to the
     * result.
     */
    public static <T> List<T> nullToEmpty(List<T> items) {
        return items != null ? items : Collections.<T>emptyList();
    }

    /**
     * Copies before reversing, so the caller's collection keeps its order.
     */
    public static <T> List<T> reversedCopy(Collection<T> items) {
        List<T> result = new ArrayList<>(items);
        Collections.reverse(result);
        return result;
    }
}
