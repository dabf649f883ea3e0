// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// AudDevManager: the sound device's capture and playback ports.
package org.pjsip.pjsua2;

public class AudDevManager {
  private final AudioMedia capture = new AudioMedia();
  private final AudioMedia playback = new AudioMedia();

  public AudioMedia getCaptureDevMedia() { return capture; }

  public AudioMedia getPlaybackDevMedia() { return playback; }

  public void delete() {
    capture.disconnectAll();
    playback.disconnectAll();
  }
}
