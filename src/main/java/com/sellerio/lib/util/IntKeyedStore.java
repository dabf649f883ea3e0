/*
 * Contract for storing and looking up objects by int key.
 */
package com.sellerio.lib.util;

public interface IntKeyedStore {
  void put(int key, Object value);
  Object get(int key);
  Object getNonNull(int key);
}
