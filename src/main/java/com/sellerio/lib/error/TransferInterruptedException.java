/*
 * InterruptedIOException that records in the inherited bytesTransferred field how many bytes were
 * moved before the interruption.
 */
package com.sellerio.lib.error;

import java.io.InterruptedIOException;

public class TransferInterruptedException extends InterruptedIOException {

  public TransferInterruptedException(int bytesTransferred) {
    this.bytesTransferred = bytesTransferred;
  }
}
