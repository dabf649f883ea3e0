/*
 * Holder carrying a single refresh token string.
 */
package com.sellerio.lib.rest.api;

public class GetAccessTokenBody {
  public String refreshToken;
}
