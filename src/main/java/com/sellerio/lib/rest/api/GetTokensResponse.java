/*
 * Holder for a token pair, a user id and that user's aliases; the nested Alias keeps only an id,
 * unlike the top-level Alias.
 */
package com.sellerio.lib.rest.api;

import java.util.List;

public class GetTokensResponse {
  public OAuth2 oauth2;
  public User user;

  public static class OAuth2 {
    public String accessToken;
    public String refreshToken;
  }

  public static class User {
    public String id;
    public List<Alias> aliases;
  }

  public static class Alias {
    public String id;
  }
}
