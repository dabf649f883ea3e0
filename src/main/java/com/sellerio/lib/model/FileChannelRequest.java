package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.Preconditions;

public class FileChannelRequest {
    private final Chat file;
    private final SessionState channel;

    /**
     * Only the file is checked; channel may be null, so getChannel callers must handle that.
     */
    public FileChannelRequest(Chat file, SessionState channel) {
        this.file = Preconditions.checkNotNull(file);
        this.channel = channel;
    }

    public Chat getFile() {
        return file;
    }

    public SessionState getChannel() {
        return channel;
    }
}
