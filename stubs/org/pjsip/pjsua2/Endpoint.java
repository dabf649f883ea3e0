// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// Endpoint, the library instance: its life cycle, transports, log writer and codec table. No native code is loaded.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only flags, a log writer and a codec table. libCreate fills a fixed table of six codecs at
 * priority 128, and codecSetPriority rejects any id outside it. transportCreate opens nothing and
 * returns a counter starting at 0. Log lines reach the writer only at or below the configured
 * level.
 */
public class Endpoint {
  private boolean created, started;
  private LogWriter writer;
  private long logLevel;
  private int transports;
  private final AudDevManager audDevManager = new AudDevManager();
  private final Map<String, Short> codecs = new LinkedHashMap<>();

  public void libCreate() throws Exception {
    if (created) { throw new Exception("library already created"); }
    created = true;
    for (String id : new String[] { "opus/48000/2", "G722/16000/1", "GSM/8000/1", "iLBC/8000/1", "PCMU/8000/1", "PCMA/8000/1" }) {
      codecs.put(id, (short) 128);
    }
  }

  public void libInit(EpConfig prm) throws Exception {
    requireCreated();
    writer = prm.logConfig.writer;
    logLevel = prm.logConfig.level;
    log(3, "pjsua initialized, nameservers " + prm.uaConfig.nameserver.items);
  }

  public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
    requireCreated();
    log(3, "transport " + type + " created on port " + cfg.port);
    return transports++;
  }

  public void libStart() throws Exception {
    requireCreated();
    started = true;
    log(3, "pjsua started");
  }

  public void libDestroy() throws Exception {
    requireCreated();
    log(3, "pjsua destroyed");
    created = false;
    started = false;
  }

  public AudDevManager audDevManager() {
    return audDevManager;
  }

  public CodecInfoVector codecEnum() throws Exception {
    requireCreated();
    CodecInfoVector v = new CodecInfoVector();
    for (Map.Entry<String, Short> e : codecs.entrySet()) { v.items.add(new CodecInfo(e.getKey(), e.getValue())); }
    return v;
  }

  public void codecSetPriority(String codec_id, short priority) throws Exception {
    if (!codecs.containsKey(codec_id)) { throw new Exception("no such codec: " + codec_id); }
    codecs.put(codec_id, priority);
  }

  public void delete() {
    writer = null;
  }

  public void onTransportState(OnTransportStateParam prm) {}

  private void requireCreated() throws Exception {
    if (!created) { throw new Exception("library not created"); }
  }

  private void log(int level, String msg) {
    if (writer != null && level <= logLevel) { writer.write(new LogEntry(msg)); }
  }
}
