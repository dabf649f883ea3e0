package com.sellerio.lib.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the DownloadManager report a finished download and lets DownloadCache decrypt one that
 * enqueueDownload fetched encrypted, on the app executor.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final PendingResult result = goAsync();
        CoreManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CoreManager.getInstance().getDownloadCache().decryptDownload(id);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.finish();
                }
            }
        });
    }
}
