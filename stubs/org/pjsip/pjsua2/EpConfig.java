// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// EpConfig.
package org.pjsip.pjsua2;

public class EpConfig {
  final LogConfig logConfig = new LogConfig();
  final UaConfig uaConfig = new UaConfig();

  public LogConfig getLogConfig() { return logConfig; }

  public UaConfig getUaConfig() { return uaConfig; }

  public void delete() {}
}
