package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.sdk.utils.Preconditions;

public class FileDataRequest {
    private final Chat file;

    public FileDataRequest(Chat file) {
        this.file = Preconditions.checkNotNull(file);
    }

    public Chat getFile() {
        return file;
    }

    /**
     * Reads the id field of the wrapped Chat on every call.
     */
    public long getId() {
        return file.id;
    }
}
