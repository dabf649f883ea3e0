/*
 * Contract for fetching a chat attachment. Callers register a Listener, call start or cancel, and
 * read progress and a three-value DownloadState. onChanged signals progress and onStateChanged a
 * state change.
 */
package com.sellerio.lib.activity.chat.item;

public interface AttachmentDownloader {
    public enum DownloadState {
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
    }

    public static abstract class Listener {
        public void onChanged() {
        }

        public void onStateChanged() {
        }
    }

    void addListener(Listener listener);

    void start();

    void cancel();

    void removeListener(Listener listener);

    float getProgress();

    DownloadState getState();
}
