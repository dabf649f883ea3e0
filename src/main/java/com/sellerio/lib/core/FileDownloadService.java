package com.sellerio.lib.core;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs the downloads that DownloadCache.startDownload hands over, one at a time off the main
 * thread.
 */
public class FileDownloadService extends IntentService {

    public FileDownloadService() {
        super("file-download");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContactTransferRequest request = intent != null ? (ContactTransferRequest) intent.getParcelableExtra("request") : null;
        if (request != null) {
            CoreManager.getInstance().getDownloadCache().downloadFile(request);
        }
    }
}
