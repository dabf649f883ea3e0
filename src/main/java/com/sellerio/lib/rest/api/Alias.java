/*
 * Plain holder pairing a display name with a username.
 */
package com.sellerio.lib.rest.api;

public class Alias {
  public String displayName;
  public String username;
}
