/*
 * Plays only the local copy held by the download cache. prepare looks up the cached URI for the
 * given one and throws IOException when there is none, which makes AudioPlayer.play reset and
 * rethrow. The app context from CoreManager resolves the cached URI.
 */
package com.sellerio.lib.activity.chat.audio.source;

import android.media.MediaPlayer;
import android.net.Uri;

import com.sellerio.lib.activity.chat.audio.AudioSource;
import com.sellerio.lib.core.CoreManager;

import java.io.IOException;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class CachedUriSource implements AudioSource {
    private final Uri uri;

    public CachedUriSource(final Uri uri) {
        this.uri = checkNotNull(uri);
    }

    @Override
    public void prepare(MediaPlayer player) throws IOException {
        final CoreManager core = CoreManager.getInstance();
        final Uri cached = core.getDownloadCache().getCachedUri(uri);
        if (cached != null) {
            player.setDataSource(core.getContext(), cached);
        } else {
            throw new IOException("file doesn't cached");
        }
    }
}
