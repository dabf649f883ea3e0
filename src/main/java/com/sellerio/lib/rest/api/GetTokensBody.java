/*
 * Holder pairing a username with a password as public fields.
 */
package com.sellerio.lib.rest.api;

public class GetTokensBody {
  public String username;
  public String password;
}
