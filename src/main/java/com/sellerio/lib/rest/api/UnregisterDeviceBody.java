/*
 * Holder for a user id, a device token and a platform string.
 */
package com.sellerio.lib.rest.api;

public class UnregisterDeviceBody {
  public String userId;
  public String deviceToken;
  public String platform;
}
