package com.sellerio.lib.util;

import com.sellerio.sdk.utils.CollectionUtils;

/**
 * A test on one value, used by the collection helpers (sdk CollectionUtils, which calls it as its
 * own Predicate).
 */
public interface Predicate<T> extends CollectionUtils.Predicate<T> {
    boolean apply(T value);

    @Override
    default boolean test(T value) {
        return apply(value);
    }
}
