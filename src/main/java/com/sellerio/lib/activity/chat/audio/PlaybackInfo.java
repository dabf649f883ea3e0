/*
 * Marker type for extra data sent with AudioPlayer state changes, such as completion.
 */
package com.sellerio.lib.activity.chat.audio;

public interface PlaybackInfo {
}
