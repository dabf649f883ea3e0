package com.sellerio.lib.activity.chat.audio;

import com.sellerio.lib.core.CoreManager;

import java.io.File;

/**
 * Every file is a new one in the cache's audio area, named with the suffix given at construction.
 */
public class TempAudioFile implements FileFactory {
    private final String tempName;

    public TempAudioFile(final String tempName) {
        this.tempName = tempName;
    }

    @Override
    public File createFile() throws Exception {
        final File file = CoreManager.getInstance().getCache().createFile("audio", tempName);
        // A null from the cache becomes an exception so the recorder's retry path handles it.
        if (file == null) {
            throw new Exception("Cannot create temp audio file");
        } else {
            return file;
        }
    }
}
