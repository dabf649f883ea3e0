/*
 * Mutable single-value box, used for example to carry a result out of an anonymous Runnable;
 * equality and hash follow the held value, and a null value hashes to 0.
 */
package com.sellerio.lib.util;

public class ValueHolder<T> {
  private T value;

  public ValueHolder() {
  }

  public ValueHolder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  @Override public boolean equals(Object o) {
    if (o instanceof ValueHolder) {
      // The cast is unchecked, so holders of any type compare their values directly.
      T otherVal = ((ValueHolder<T>) o).getValue();
      return com.sellerio.sdk.utils.ObjectUtils.equals(value, otherVal);
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }
}
