/*
 * Subclass of FileDataRequest that adds nothing; the chat goes through the inherited check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;

public class AttachmentFileRequest extends FileDataRequest {
    public AttachmentFileRequest(Chat chat) {
        super(chat);
    }
}
