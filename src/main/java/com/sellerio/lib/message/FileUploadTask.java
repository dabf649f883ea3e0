/*
 * Uploads a file attachment encrypted with a newly generated secret key and tracks progress in two
 * steps of the inherited tracker. The uploader drives the anonymous listener: chunk callbacks feed
 * the encryption step, start and progress callbacks feed the upload step, and its cancellation
 * polls throw once the thread is interrupted. The attachment gets its URL, encrypted size and hex
 * key only after a final interrupt check passes. Only then is the message saved to the message
 * store.
 */
package com.sellerio.lib.message;

import android.content.ContentResolver;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.aws.Uploader;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressTracker;
import com.sellerio.sdk.utils.CryptoUtils;

import javax.crypto.SecretKey;

public class FileUploadTask extends UploadTask {
    private final FileAttachment request;
    private final ProgressTracker.Step encryptProgress;
    private final ProgressTracker.Step uploadProgress;

    public FileUploadTask(Message message, FileAttachment request, UploadTask.TaskListener listener) {
        super(message, listener);
        this.request = Preconditions.checkNotNull(request);
        ProgressTracker progress = getProgressTracker();
        this.encryptProgress = progress.createStep("encrypt-file", 0.1f);
        // The upload step starts with the attachment's declared size as its total; onStart later
        // replaces it with the total the uploader reports.
        this.uploadProgress = progress.createStep("upload-file", 1, request.fileSize);
    }

    @Override
    protected void execute() throws Exception {
        CoreManager core = CoreManager.getInstance();
        ContentResolver resolver = core.getContext().getContentResolver();
        Uploader.UploadBuilder builder = new Uploader().newBuilder()
                .setSourceWithDefaults(resolver, request.localUrl, null, "application/octet-stream");
        SecretKey key = CryptoUtils.generateSecretKey();
        builder.setKey(key);
        Uploader.UploadResult result = builder.execute(new Uploader.ProgressListener2() {
            @Override public void onStart(long uploadSize, long totalSize) {
                uploadProgress.setTotal(totalSize);
            }

            @Override public void onProgress(long uploadedCount, long totalCount) {
                uploadProgress.setPosition(uploadedCount);
            }

            @Override public void onChunk(long encryptedSize, long totalSize) {
                encryptProgress.setProgress((float) encryptedSize / totalSize);
            }

            @Override public void checkCancelled() throws InterruptedException {
                checkInterrupted();
                // Each cancellation poll that passes also marks the encryption step complete.
                encryptProgress.setProgress(1);
            }
        });

        checkInterrupted();
        request.url = result.getUri();
        request.encryptedFileSize = result.getSize();
        // The key is kept only as hex text on the attachment, which is saved with the message
        // below.
        request.encryptionKey = CryptoUtils.secretKeyToHexString(key);

        Message message = getMessage();
        core.getMessageStore().updateAll(message);
    }
}
