/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.sellerio.lib.rest.api.exception;

public class AlreadyExistsException extends Exception {
}
