// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// LogConfig.
package org.pjsip.pjsua2;

public class LogConfig {
  long level = 5, consoleLevel = 4;
  LogWriter writer;

  public void setLevel(long value) { level = value; }

  public void setConsoleLevel(long value) { consoleLevel = value; }

  public void setWriter(LogWriter value) { writer = value; }
}
