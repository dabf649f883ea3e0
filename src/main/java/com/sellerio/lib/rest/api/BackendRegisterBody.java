/*
 * Gson-mapped holder of a display name and password, each read from a key with the same name as
 * its field.
 */
package com.sellerio.lib.rest.api;

import com.google.gson.annotations.SerializedName;

public class BackendRegisterBody {
  @SerializedName(value = "displayName")
  public String displayName;

  @SerializedName(value = "password")
  public String password;
}
