/*
 * Sets a MediaPlayer's data source straight from a URI and context. Unlike CachedUriSource it does
 * no cache lookup, so the URI reaches setDataSource unchanged.
 */
package com.sellerio.lib.activity.chat.audio.source;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sellerio.lib.activity.chat.audio.AudioSource;

import java.io.IOException;

public class UriSource implements AudioSource {
    private final Context context;
    private final Uri uri;

    public UriSource(final Context context, final Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void prepare(MediaPlayer player) throws IOException {
        player.setDataSource(context, uri);
    }
}
