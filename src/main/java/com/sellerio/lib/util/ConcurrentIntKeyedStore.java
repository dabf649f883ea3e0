/*
 * Int-keyed object store over a ConcurrentHashMap, safe to call from several threads; putting null
 * removes the key, since that map rejects null values.
 */
package com.sellerio.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentIntKeyedStore implements IntKeyedStore {
  private final Map<Integer, Object> values = new ConcurrentHashMap<Integer, Object>();

  @Override
  public void put(int key, Object value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  @Override
  public Object get(int key) {
    return values.get(key);
  }

  @Override
  public Object getNonNull(int key) {
    return com.sellerio.sdk.utils.Preconditions.checkNotNull(get(key));
  }
}
