/*
 * Marker PlaybackInfo that AudioPlayer sends when a clip plays to its end.
 */
package com.sellerio.lib.activity.chat.audio;

public class CompletedInfo implements PlaybackInfo {
}
