/*
 * Callers add a ProgressListener2 to hear of changes, then read the new fraction through
 * getProgress.
 */
package com.sellerio.lib.activity.chat.item;

/**
 * Upload progress of an outgoing attachment, 0..1.
 */
public interface ProgressSource {
    interface ProgressListener2 {
        void onProgressChanged();
    }

    void addListener(ProgressListener2 listener);

    void removeListener(ProgressListener2 listener);

    float getProgress();
}
