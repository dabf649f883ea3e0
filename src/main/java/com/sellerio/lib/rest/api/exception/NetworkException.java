/*
 * Checked exception that can only be created around another exception given as cause.
 */
package com.sellerio.lib.rest.api.exception;

public class NetworkException extends Exception {
  public NetworkException(Exception e) {
    super(e);
  }
}
