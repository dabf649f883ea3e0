/*
 * Subclass of FileDataRequest whose constructor is protected, so only subclasses or package code
 * create it.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;

public class EmptyFileDataRequest extends FileDataRequest {

    protected EmptyFileDataRequest(Chat chat) {
        super(chat);
    }
}
