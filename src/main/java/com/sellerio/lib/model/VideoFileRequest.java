/*
 * Subclass of DataRequest that adds nothing; the chat goes through the inherited check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;

public class VideoFileRequest extends DataRequest {
    public VideoFileRequest(Chat chat) {
        super(chat);
    }
}
