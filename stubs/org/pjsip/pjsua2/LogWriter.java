// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// LogWriter, overridden to receive the library's log.
package org.pjsip.pjsua2;

public class LogWriter {
  public void write(LogEntry entry) {}

  public void delete() {}
}
