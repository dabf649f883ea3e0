// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AudioMedia: an audio port of the conference bridge; transmissions between ports are kept as links.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioMedia extends Media {
  final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();
  final Set<AudioMedia> sources = new CopyOnWriteArraySet<>();

  public static AudioMedia typecastFromMedia(Media media) {
    return (AudioMedia) media;
  }

  public void startTransmit(AudioMedia sink) throws Exception {
    if (sink == null) { throw new Exception("no such port"); }
    sinks.add(sink);
    sink.sources.add(this);
  }

  public void stopTransmit(AudioMedia sink) throws Exception {
    if (sink == null) { throw new Exception("no such port"); }
    sinks.remove(sink);
    sink.sources.remove(this);
  }

  /** The port leaves the bridge. */
  void disconnectAll() {
    for (AudioMedia sink : sinks) { sink.sources.remove(this); }
    for (AudioMedia source : sources) { source.sinks.remove(this); }
    sinks.clear();
    sources.clear();
  }
}
