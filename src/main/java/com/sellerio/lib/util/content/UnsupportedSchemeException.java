/*
 * Signals a URI scheme that UriSource.create does not handle, naming that scheme in the message.
 */
package com.sellerio.lib.util.content;

public class UnsupportedSchemeException extends Exception {

    public UnsupportedSchemeException(String scheme) {
        super("scheme [" + scheme + "] is unsupported");
    }
}
