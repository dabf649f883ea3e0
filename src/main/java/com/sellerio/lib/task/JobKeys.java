/*
 * Builds queue ids: a contact id as is, group and chat-member ids with a prefix, and one fixed
 * network id. For example, chat member 42 becomes chat-member:42.
 */
package com.sellerio.lib.task;

import com.sellerio.sdk.utils.Preconditions;

public class JobKeys {

  public static String contactKey(String contactId) {
    return Preconditions.checkNotNull(contactId);
  }

  public static String groupKey(String groupId) {
    return "group:" + Preconditions.checkNotNull(groupId);
  }

  public static String chatMemberKey(long chatMemberId) {
    return "chat-member:" + chatMemberId;
  }

  public static String networkKey() {
    return "network";
  }
}
