/*
 * Subclass of DataRequest that adds nothing; the chat goes through the inherited check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;

public class AudioDataRequest extends DataRequest {
    public AudioDataRequest(Chat chat) {
        super(chat);
    }
}
