/*
 * Checked exception built either from a message or by wrapping another exception as its cause.
 */
package com.sellerio.lib.rest.api.exception;

public class UnauthorizedException extends Exception {
  public UnauthorizedException(String message) {
    super(message);
  }

  public UnauthorizedException(Exception e) {
    super(e);
  }
}
