package com.sellerio.lib.util;

/**
 * A test on one value, used by the collection helpers.
 */
public interface Predicate<T> {
    boolean apply(T value);
}
