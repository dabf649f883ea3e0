/*
 * Checked exception with no message and no cause, built only through its empty constructor.
 */
package com.sellerio.lib.error;

public class StorageException extends Exception {
  public StorageException() {
    super();
  }
}
