/*
 * Lets AudioPlayer.play have a source set the MediaPlayer's data before async preparation.
 */
package com.sellerio.lib.activity.chat.audio;

import android.media.MediaPlayer;

import java.io.IOException;

public interface AudioSource {
    void prepare(MediaPlayer player) throws IOException;
}
