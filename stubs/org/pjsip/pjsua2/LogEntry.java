// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// LogEntry.
package org.pjsip.pjsua2;

public class LogEntry {
  private final String msg;

  LogEntry(String msg) { this.msg = msg; }

  public String getMsg() { return msg; }
}
