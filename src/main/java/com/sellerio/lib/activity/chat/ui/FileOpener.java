/*
 * Opens a message file from its local copy when one exists, and otherwise manages its download.
 * openOrDownload first tries the local URI and hands an existing file to the UriHolder's setUri.
 * Without a local file it looks up the HTTP URI in the shared DownloadCache. If a download is
 * already active, the user is asked to cancel it; if not, a user-initiated request is started with
 * the optional AES key and the expected size.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.net.Uri;

import com.sellerio.lib.R;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.DownloadCache;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.content.UnsupportedSchemeException;
import com.sellerio.lib.util.content.UriSource;

import javax.crypto.SecretKey;

public class FileOpener {

    private final UriHolder uriHolder;
    private final Context context;

    public FileOpener(UriHolder uriHolder, Context context) {
        this.uriHolder = Preconditions.checkNotNull(uriHolder);
        this.context = Preconditions.checkNotNull(context);
    }

    public void openOrDownload(Uri localUri, final Uri httpUri, String key, long fileSize) {

        // A scheme that UriSource cannot handle shows an open error, then falls through to the
        // download path.
        if (localUri != null) {
            UriSource localSource;
            try {
                localSource = UriSource.create(localUri, context.getContentResolver());
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
                ActivityNavigator.showOpenError(context);
                localSource = null;
            }

            if ((localSource != null) && localSource.exists()) {
                uriHolder.setUri(localUri);
                // Returning here keeps a file that is already local from being downloaded again.
                return;
            }
        }

        if (httpUri != null) {

            CoreManager core = CoreManager.getInstance();
            final DownloadCache cache = core.getDownloadCache();
            // A tap during an active download offers to cancel it instead of starting a second
            // request.
            if (cache.isActive(httpUri)) {
                Dialogs.showYesNoDialog(context, R.string.sf__chat_cancel_download_confirm, new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        cache.cancel(httpUri);
                    }
                });
            } else {

                try {
                    SecretKey secretKey = null;
                    if (key != null) {
                        // The key arrives as a hex string; any exception from parsing it or
                        // starting the request ends in the catch below, which shows a download
                        // error.
                        secretKey = AesStreams.keyFromHex(key);
                    }
                    cache.createRequest(httpUri).setKey(secretKey).setSize(Long.valueOf(fileSize)).setUserInitiated(true).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    ActivityNavigator.showDownloadError(context);
                }
            }
        }

    }

}
