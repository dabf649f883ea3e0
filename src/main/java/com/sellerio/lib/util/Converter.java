/*
 * Single-method contract turning one input value into an output value.
 */
package com.sellerio.lib.util;

public interface Converter<IN, OUT> {
  public OUT convert(IN obj);
}
