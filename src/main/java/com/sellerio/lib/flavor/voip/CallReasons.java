/*
 * Converts call end reasons to and from the text used as the SIP reason phrase and in the custom
 * reason header.
 */
package com.sellerio.lib.flavor.voip;

class CallReasons {

  /**
   * Any unknown text falls back to NORMAL. This includes "Normal call clearing", the text
   * reasonToText gives NORMAL, so that value round-trips too. A null text throws
   * NullPointerException, because a String switch dereferences it.
   */
  public static CallEndReason reasonFromText(final String text) {
    switch (text) {
      case "Request Terminated": return CallEndReason.CANCELLED;
      case "Call rejected": return CallEndReason.REJECTED;
      case "Network is unreachable": return CallEndReason.NETWORK_ERROR;
      case "No user responding": return CallEndReason.NO_RESPONSE;
      case "User Busy": return CallEndReason.USER_BUSY;
      case "Not Found": return CallEndReason.USER_NOT_FOUND;
      case "Local GSM call": return CallEndReason.LOCAL_GSM_CALL;
      case "Remote GSM call": return CallEndReason.REMOTE_GSM_CALL;
      default: return CallEndReason.NORMAL;
    }
  }

  public static String reasonToText(final CallEndReason reason) {
    switch(reason) {
      case NORMAL: return "Normal call clearing";
      case CANCELLED: return "Request Terminated";
      case REJECTED: return "Call rejected";
      case NETWORK_ERROR: return "Network is unreachable";
      case NO_RESPONSE: return "No user responding";
      case USER_BUSY: return "User Busy";
      case USER_NOT_FOUND: return "Not Found";
      case LOCAL_GSM_CALL: return "Local GSM call";
      case REMOTE_GSM_CALL: return "Remote GSM call";
      // Reached only for a constant not listed above; a null reason throws NullPointerException
      // before the switch.
      default:
        throw new IllegalArgumentException();
    }
  }


}
