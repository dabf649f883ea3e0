/*
 * Checked exception that can only be built by wrapping another exception as its cause.
 */
package com.sellerio.lib.rest.api.exception;

public class ForbiddenException extends Exception {
  public ForbiddenException(Exception e) {
    super(e);
  }
}
