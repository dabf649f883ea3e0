/*
 * Collects items into a growable list, then copies them into an array whose runtime element type
 * is the given class, so callers get a truly typed array.
 */
package com.sellerio.lib.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class ArrayBuilder<TItem> {
  private final ArrayList<TItem> items;
  private final Class<TItem> itemClass;

  public ArrayBuilder(Class<TItem> itemClass) {
    this(itemClass, 0);
  }

  public ArrayBuilder(Class<TItem> itemClass, int initialCapacity) {
    this.itemClass = com.sellerio.sdk.utils.Preconditions.checkNotNull(itemClass);
    this.items = new ArrayList<TItem>(initialCapacity);
  }

  public ArrayBuilder<TItem> add(TItem item) {
    items.add(item);
    return this;
  }

  @SuppressWarnings("unchecked")
  public TItem[] toArray() {
    int len = items.size();
    // A generic array can't be created directly; sizing it exactly lets toArray fill and return
    // this same array.
    TItem[] array = (TItem[]) Array.newInstance(itemClass, len);
    return items.toArray(array);
  }
}
