/*
 * Holder for an identity id and a token string.
 */
package com.sellerio.lib.rest.api;

public class LoginAmazonResponse {
  public String identityId;
  public String token;
}
