/*
 * Holder for email, password, promo code and a list of top-level Alias entries.
 */
package com.sellerio.lib.rest.api;

import java.util.List;

public class RegisterBody {
  public String email;
  public String password;
  public String promoCode;
  public List<Alias> aliases;
}
