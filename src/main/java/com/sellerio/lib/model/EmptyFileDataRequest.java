package com.sellerio.lib.model;

/**
 * The constructor is protected, so only subclasses or same-package code can create one.
 */
public class EmptyFileDataRequest extends FileDataRequest {

    protected EmptyFileDataRequest() {
        super(null);
    }
}
