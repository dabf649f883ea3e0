/*
 * Checked exception tagged with one of three error kinds and optionally wrapping a cause.
 * AddContactJob reads the kind to tell a missing user apart from a general failure.
 */
package com.sellerio.lib.error;

import com.sellerio.sdk.utils.Preconditions;

public class UserException extends Exception {

  public enum ErrorType {
    USER_ALREADY_EXISTS,
    USER_DOES_NOT_EXIST,
    GENERAL_ERROR
  }

  private final ErrorType errorType;

  public UserException(ErrorType errorType) {
    // The one-argument form passes a null cause, so getCause returns null.
    this(errorType, null);
  }

  public UserException(ErrorType errorType, Throwable cause) {
    super(cause);
    this.errorType = Preconditions.checkNotNull(errorType);
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
