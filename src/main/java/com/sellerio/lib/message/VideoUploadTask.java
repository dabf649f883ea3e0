/*
 * Uploads a video attachment and then its separately stored thumbnail, both encrypted with one
 * newly generated key through the same Uploader. After an interrupt check, the attachment gets the
 * video's URL, encrypted size and hex key. The thumbnail's URL and encrypted size follow its
 * upload, and the whole message is saved to the message store last. Progress is split into four
 * steps: the video upload is created with 1, against 0.05, 0.02 and 0.08 for the others.
 */
package com.sellerio.lib.message;

import android.content.ContentResolver;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.aws.Uploader;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressTracker;
import com.sellerio.sdk.utils.CryptoUtils;

import javax.crypto.SecretKey;

public class VideoUploadTask extends UploadTask {
    private final PhotoAttachment request;
    private final ProgressTracker.Step encryptVideoProgress;
    private final ProgressTracker.Step uploadVideoProgress;
    private final ProgressTracker.Step encryptThumbnailProgress;
    private final ProgressTracker.Step uploadThumbnailProgress;

    public VideoUploadTask(Message message, PhotoAttachment request, UploadTask.TaskListener listener) {
        super(message, listener);
        this.request = Preconditions.checkNotNull(request);
        ProgressTracker progress = getProgressTracker();
        this.encryptVideoProgress = progress.createStep("encrypt-video", 0.05f);
        this.uploadVideoProgress = progress.createStep("upload-video", 1);
        this.encryptThumbnailProgress = progress.createStep("encrypt-thumbnail", 0.02f);
        this.uploadThumbnailProgress = progress.createStep("upload-thumbnail", 0.08f);
    }

    @Override
    protected void execute() throws Exception {
        CoreManager core = CoreManager.getInstance();
        ContentResolver resolver = core.getContext().getContentResolver();
        Uploader uploader = new Uploader();
        Uploader.UploadBuilder builder = uploader.newBuilder().setRequireName(true).setSource(resolver, request.localUrl);
        SecretKey key = CryptoUtils.generateSecretKey();
        builder.setKey(key);
        Uploader.UploadResult result = builder.execute(new Uploader.ProgressListener2() {
            @Override public void onStart(long uploadSize, long totalSize) {
                // Video upload progress follows byte positions against the total the uploader
                // reports, while the thumbnail step below takes a plain ratio.
                uploadVideoProgress.setTotal(totalSize);
            }

            @Override public void onProgress(long uploadedCount, long totalCount) {
                uploadVideoProgress.setPosition(uploadedCount);
            }

            @Override public void onChunk(long encryptedSize, long totalSize) {
                encryptVideoProgress.setProgress((float) encryptedSize / totalSize);
            }

            @Override public void checkCancelled() throws InterruptedException {
                checkInterrupted();
                // Each cancellation poll that passes also marks the video's encryption step
                // complete.
                encryptVideoProgress.setProgress(1);
            }
        });
        // Checked before any result is written, so an interrupted task records no URL or key for
        // the video.
        checkInterrupted();
        request.encryptionKey = CryptoUtils.secretKeyToHexString(key);
        request.encryptedFileSize = result.getSize();
        request.url = result.getUri();

        // The thumbnail reuses the video's key, so the single encryptionKey stored on the
        // attachment applies to both uploads.
        result = uploader.newBuilder().setRequireName(true).setKey(key).setSource(resolver, request.localThumbnailUrl).execute(new Uploader.ProgressListener2() {
            @Override public void onStart(long uploadSize, long totalSize) {

            }

            @Override public void onProgress(long uploadedCount, long totalCount) {
                uploadThumbnailProgress.setProgress((float) uploadedCount / totalCount);
            }

            @Override public void onChunk(long encryptedSize, long totalSize) {
                encryptThumbnailProgress.setProgress((float) encryptedSize / totalSize);
            }

            @Override public void checkCancelled() throws InterruptedException {
                checkInterrupted();
                encryptThumbnailProgress.setProgress(1);
            }
        });
        request.thumbnailUrl = result.getUri();
        request.thumbnailEncryptedFileSize = result.getSize();

        Message message = getMessage();
        // Saved only after both uploads return, so the stored message gets the video and thumbnail
        // fields together.
        core.getMessageStore().updateAll(message);
    }
}
