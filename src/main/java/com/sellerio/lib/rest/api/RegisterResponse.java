/*
 * Gson-mapped holder whose only field is an id read from the "id" key.
 */
package com.sellerio.lib.rest.api;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {
  @SerializedName(value = "id")
  public String id;
}
