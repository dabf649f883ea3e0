/*
 * Message callback that exposes a file URI and receives a resolved one back through setUri.
 */
package com.sellerio.lib.activity.chat.ui;

import android.net.Uri;

public interface UriHolder extends MessageCallback {

    Uri getUri();
    void setUri(Uri uri);

}
