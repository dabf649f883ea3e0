/*
 * Prepares and uploads a photo attachment and a smaller JPEG thumbnail, both encrypted with one
 * newly generated key. execute copies the source into a cache temp file and strips EXIF tags from
 * the copy; failures there are only printed. uploadPhoto then uploads the copy, reads it back to
 * build a thumbnail in a second temp file, and uploads that with the same Uploader and key.
 * Results go into the shared attachment, and the message is saved to the message store only at the
 * end. Interrupt checks between stages abort with InterruptedException, and finally blocks delete
 * the temp files.
 */
package com.sellerio.lib.message;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Log;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.aws.Uploader;
import com.sellerio.lib.util.BitmapUtils;
import com.sellerio.lib.util.ExifCleaner;
import com.sellerio.lib.util.ExifOrientationReader;
import com.sellerio.lib.util.MarkableInputStream;
import com.sellerio.lib.util.MathUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressTracker;
import com.sellerio.lib.util.StreamUtils;
import com.sellerio.lib.util.content.UriSource;
import com.sellerio.sdk.utils.CryptoUtils;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import javax.crypto.SecretKey;

public class PhotoUploadTask extends UploadTask {
    private final MediaAttachment request;

    private final ProgressTracker.Step removeExifProgress;
    private final ProgressTracker.Step encryptProgress;
    private final ProgressTracker.Step uploadProgress;
    private final ProgressTracker.Step thumbnailProgress;
    private final ProgressTracker.Step encryptThumbnailProgress;
    private final ProgressTracker.Step uploadThumbnailProgress;

    public PhotoUploadTask(Message message, MediaAttachment request, UploadTask.TaskListener listener) {
        super(message, listener);
        this.request = Preconditions.checkNotNull(request);
        Point maxSize = getMaxImageSize();
        // scale is the largest factor, capped at 1, that fits the photo inside the max image size;
        // e.g. a 4000x3000 photo with an 800x600 limit gives 0.2 on both axes, so scale 0.2, while
        // a photo already within the limit keeps 1.
        float scale1 = maxSize.x / (float) request.width;
        float scale2 = maxSize.y / (float) request.height;
        float scale = Math.min(Math.min(scale1, 1), Math.min(scale2, 1));
        // The thumbnail's pixel count shrinks with the square of the linear factor, so 0.2 becomes
        // 0.04.
        float scaledAreaRatio = scale * scale;
        ProgressTracker progress = getProgressTracker();
        this.removeExifProgress = progress.createStep("remove-exif", 0.1f);
        this.encryptProgress = progress.createStep("encrypt-photo", 0.1f);
        this.uploadProgress = progress.createStep("upload-photo", 1);
        this.thumbnailProgress = progress.createStep("generate-thumbnail", 0.05f);
        // Thumbnail steps get the photo's figures (0.1 and 1) times the area ratio; with ratio
        // 0.04 these are 0.004 and 0.04, so thumbnail work counts for little next to the photo.
        this.encryptThumbnailProgress = progress.createStep("encrypt-thumbnail", 0.1f * scaledAreaRatio);
        this.uploadThumbnailProgress = progress.createStep("upload-thumbnail", 1 * scaledAreaRatio);
    }

    @Override
    protected void execute() throws Exception {
        CoreManager core = CoreManager.getInstance();
        ContentResolver resolver = core.getContext().getContentResolver();
        // Work happens on a private copy, so EXIF stripping edits the copy rather than the source
        // content.
        File file = copyToTempFile(UriSource.create(request.localUrl, resolver));
        try {
            checkInterrupted();
            // EXIF removal is best effort: any failure is printed and the unmodified copy is
            // uploaded.
            try {
                removeExif(file);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs even when stripping failed, so an interrupt during that stage still
                // aborts before the upload; otherwise the step is marked complete either way.
                checkInterrupted();
                removeExifProgress.setProgress(1);
            }
            uploadPhoto(file);
        } finally {
            // Deleting in finally removes the copy whether the upload succeeded, failed or was
            // interrupted.
            file.delete();
        }
    }

    protected void uploadPhoto(File file) throws Exception {
        CoreManager core = CoreManager.getInstance();
        // The session is checked before any work, so a missing session fails the task through
        // UploadTask.run instead of starting an upload.
        if (core.getSession() == null) throw new Exception("Cannot upload image, session is not initialized");
        Uri uri = Uri.fromFile(file);
        ContentResolver resolver = core.getContext().getContentResolver();
        Uploader uploader = new Uploader();
        Uploader.UploadBuilder builder = uploader.newBuilder().setRequireName(true).setSource(resolver, uri);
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
                // Each cancellation poll that passes also marks the photo's encryption step
                // complete.
                encryptProgress.setProgress(1);
            }
        });

        // This check sits between the photo upload and writing its results, so an interrupted task
        // records no URL or key.
        checkInterrupted();
        request.url = result.getUri();
        // fileSize is the length of the copy after EXIF stripping, not of the source content.
        request.fileSize = file.length();
        request.encryptedFileSize = result.getSize();
        request.encryptionKey = CryptoUtils.secretKeyToHexString(key);

        // The thumbnail is decoded from the stripped copy, read fully into memory because
        // createThumbnailInfo uses the bytes twice: to decode and to read the orientation.
        UriSource source = UriSource.create(uri, resolver);
        InputStream thumbnailSource = source.openInputStream();
        byte[] decodedBytes;
        try {
            decodedBytes = IOUtils.toByteArray(thumbnailSource);
        } finally {
            IOUtils.closeQuietly(thumbnailSource);
        }
        ImageInfo thumbnailInfo = createThumbnailInfo(decodedBytes);
        checkInterrupted();
        thumbnailProgress.setProgress(1);

        // A null thumbnail (decode, memory or temp file failure) is not an error: the photo is
        // still saved without thumbnail fields, and the thumbnail step is marked complete anyway.
        if (thumbnailInfo != null) {
            try {
                uploadThumbnail(uploader, thumbnailInfo, key);
            } finally {
                thumbnailInfo.file.delete();
            }
            checkInterrupted();
        }
        uploadThumbnailProgress.setProgress(1);

        Message message = getMessage();
        core.getMessageStore().updateAll(message);
    }

    private void removeExif(File file) throws Exception {
        HashSet<String> tags = new HashSet<String>();
        tags.add("Orientation");
        tags.add("Copyright");
        ExifCleaner.stripExif(file.getAbsolutePath(), tags);
    }

    private File copyToTempFile(UriSource source) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        File tempFile = CoreManager.getInstance().getCache().createTempFile("uploaded_image", "."+source.getExtension());
        if (tempFile == null) throw new IOException("error generating temp file");
        try {
            is = source.openInputStream();
            os = new FileOutputStream(tempFile);
            IOUtils.copy(is, os);
        } catch (Throwable e) {
            if (is != null) IOUtils.closeQuietly(is);
            if (os != null) IOUtils.closeQuietly(os);
            if (tempFile.exists()) tempFile.delete();
            throw e;
        }
        if (is != null) IOUtils.closeQuietly(is);
        if (os != null) IOUtils.closeQuietly(os);
        return tempFile;
    }

    /**
     * Returns null rather than a partial result when decoding, writing or tagging the thumbnail
     * fails, deleting any temp file it made.
     */
    private ImageInfo createThumbnailInfo(byte[] originalBytes) throws InterruptedException, IOException {
        Bitmap thumbnailBitmap = decodeScaledBitmap(originalBytes);
        if (thumbnailBitmap == null) return null;
        File tempFile = CoreManager.getInstance().getCache().createTempFile("thumbnail", ".jpg");
        if (tempFile == null) return null;
        try {
            // The JPEG at quality 90 is encoded from the scaled bitmap, which carries no EXIF, so
            // the orientation is copied over below.
            byte[] thumbnailData = BitmapUtils.compressToBytes(thumbnailBitmap, Bitmap.CompressFormat.JPEG, 90);
            InputStream is = new ByteArrayInputStream(thumbnailData);
            OutputStream os = new FileOutputStream(tempFile);
            StreamUtils.copyAndClose(new MarkableInputStream(is), os, null);
        } catch (Exception e) {
            tempFile.delete();
            return null;
        }
        // 0 means unknown; a failed read leaves it 0 and the thumbnail untagged.
        int orientation = 0;
        try {
            InputStream is = new ByteArrayInputStream(originalBytes);
            orientation = ExifOrientationReader.readOrientation(new MarkableInputStream(is));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a known, non-normal orientation is written, so the thumbnail carries the same
        // rotation tag as the photo.
        if (orientation > 0 && orientation != ExifInterface.ORIENTATION_NORMAL) {
            try {
                ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orientation);
                exif.saveAttributes();
            } catch (Exception e) {
                tempFile.delete();
                return null;
            }
        }
        return new ImageInfo(tempFile, thumbnailBitmap, orientation);
    }

    private Bitmap decodeScaledBitmap(byte[] data) throws InterruptedException {
        Point maxImageSize = getMaxImageSize();
        // Decoding with a sample size computed from the declared dimensions limits memory before
        // the exact scale to the max size is applied.
        Bitmap sampledBitmap = BitmapUtils.decodeSampledBytes(data,
                BitmapUtils.calculateInSampleSize(request.width, request.height, maxImageSize.x, maxImageSize.y));
        checkInterrupted();
        if (sampledBitmap != null) {
            try {
                return BitmapUtils.scaleThumbnail(sampledBitmap, maxImageSize.x, maxImageSize.y);
            } catch (OutOfMemoryError e) {
                Log.w("SF", "Cannot create image thumbnail, not enough memory");
            }
        } else {
            Log.w("SF", "Cannot decode bitmap and generate image thumbnail");
        }
        return null;
    }

    /**
     * Read from resources on each call; the constructor uses it for the progress figures and
     * decodeScaledBitmap for sampling and scaling.
     */
    private Point getMaxImageSize() {
        Resources resources = CoreManager.getInstance().getContext().getResources();
        int thumbWidth = resources.getDimensionPixelSize(R.dimen.sf__message_image_max_width_px);
        int thumbHeight = resources.getDimensionPixelSize(R.dimen.sf__message_image_max_height_px);
        return new Point(thumbWidth, thumbHeight);
    }

    private void uploadThumbnail(Uploader uploader, ImageInfo thumbnailInfo, SecretKey key) throws Exception {
        InputStream is = new FileInputStream(thumbnailInfo.file);
        // Reuses the photo's uploader and key, so the single encryptionKey stored on the
        // attachment also covers the thumbnail.
        Uploader.UploadResult result = uploader.newBuilder().setStream(is).setKey(key).setFileName("jpg").execute(new Uploader.ProgressListener2() {
            @Override public void onStart(long uploadSize, long totalSize) {

            }

            @Override public void onProgress(long uploadedCount, long totalCount) {
                // Thumbnail upload progress is a ratio clamped to 0..1, unlike the photo step,
                // which tracks byte positions.
                float progressValue = MathUtils.clamp((float) uploadedCount / totalCount, 0, 1);
                uploadThumbnailProgress.setProgress(progressValue);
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
        request.thumbnailFileSize = thumbnailInfo.file.length();
        request.thumbnailEncryptedFileSize = result.getSize();
        Bitmap bitmap = thumbnailInfo.bitmap;
        // For orientations ExifCleaner reports as rotated, width and height are swapped so the
        // recorded size matches the displayed image; e.g. a 200x150 bitmap tagged rotated is
        // stored as 150 wide and 200 high.
        if (ExifCleaner.isRotatedOrientation(thumbnailInfo.orientation)) {
            request.thumbnailWidth = bitmap.getHeight();
            request.thumbnailHeight = bitmap.getWidth();
        } else {
            request.thumbnailWidth = bitmap.getWidth();
            request.thumbnailHeight = bitmap.getHeight();
        }
    }

    /**
     * Holds the thumbnail's temp file, its decoded bitmap and the orientation read from the
     * original; the file and bitmap must not be null.
     */
    private static class ImageInfo {
        public final File file;
        public final Bitmap bitmap;
        public final int orientation;

        public ImageInfo(File file, Bitmap bitmap, int orientation) {
            this.file = Preconditions.checkNotNull(file);
            this.bitmap = Preconditions.checkNotNull(bitmap);
            this.orientation = orientation;
        }
    }
}
