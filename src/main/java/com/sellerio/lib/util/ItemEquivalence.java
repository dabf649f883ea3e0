/*
 * Decides whether two items of one type count as equivalent.
 */
package com.sellerio.lib.util;

public interface ItemEquivalence<TItem> {
    boolean areEquivalent(TItem a, TItem b);
}
