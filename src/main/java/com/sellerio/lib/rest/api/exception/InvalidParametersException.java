/*
 * Checked exception that is built only by wrapping another exception as its cause.
 */
package com.sellerio.lib.rest.api.exception;

public class InvalidParametersException extends Exception {
  public InvalidParametersException(Exception e) {
    super(e);
  }
}
