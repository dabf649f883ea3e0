/*
 * Turns a content URI into a message payload: images and videos are probed for size and
 * dimensions, and anything else becomes a plain file record. resolveMedia picks the path by MIME
 * type, and every path opens the source through UriSource and reads a byte count from a fresh
 * stream. Videos also get a JPEG thumbnail written to the core cache, and their reported
 * dimensions are aligned with the thumbnail's orientation. Failed validation throws a plain
 * Exception instead of returning null.
 */
package com.sellerio.lib.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.Message;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.util.BitmapUtils;
import com.sellerio.lib.util.ExifCleaner;
import com.sellerio.lib.util.ExifOrientationReader;
import com.sellerio.lib.util.MarkableInputStream;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.VideoThumbnails;
import com.sellerio.lib.util.content.UriSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentLoader {
    private final Context context;

    public AttachmentLoader(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    /**
     * Wraps the text as it is, with no null or empty check here.
     */
    public TextPayload createText(String text) {
        return new TextPayload(text);
    }

    /**
     * Builds a document record with the same URI, MIME, name and size fields that generic files
     * get.
     */
    public DocumentAttachment loadFromUri(Uri uri) throws Exception {
        DocumentAttachment document = new DocumentAttachment();
        fillFromUri(document, uri);
        return document;
    }

    public Message resolveMedia(Uri uri) throws Exception {
        UriSource source = UriSource.create(uri, context.getContentResolver());

        String mimeType = source.getMimeType();

        // Only the five exact types listed in isImageMime count as images; image/webp, for
        // example, goes on to the video check and then to the file branch.
        if (mimeType != null && isImageMime(mimeType)) {
            return buildImage(source);

        } else if (mimeType != null && mimeType.startsWith("video/")) {
            return buildVideo(source);
        }

        // Anything else, including a null MIME type, becomes a generic file with no dimensions.
        FileAttachment file = new FileAttachment();
        fillFromStream(file, source);
        return file;
    }

    private PhotoAttachment buildVideo(UriSource source) throws Exception {
        PhotoAttachment attachment = new PhotoAttachment();
        attachment.localUrl = source.getUri();
        attachment.fileName = source.getDisplayName();

        InputStream is = null;
        // The file size is whatever available() reports on a freshly opened stream; an IOException
        // here is swallowed, and fileSize keeps its initial value.
        try {
            is = source.openInputStream();
            attachment.fileSize = is.available();
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                is.close();
            }
        }

        // Resources come from the core manager's context, while the metadata read below uses this
        // loader's own context.
        CoreManager core = CoreManager.getInstance();
        Context context = core.getContext();
        Resources resources = context.getResources();

        int maxWidth = resources.getDimensionPixelSize(R.dimen.sf__message_image_max_width_px);
        int maxHeight = resources.getDimensionPixelSize(R.dimen.sf__message_image_max_height_px);
        // The thumbnail is requested within the max width and height dimension resources, and a
        // null result aborts the load.
        Bitmap bitmap = VideoThumbnails.getVideoThumbnail(context, attachment.localUrl, maxWidth, maxHeight);

        if (bitmap == null) {
            throw new Exception("video is corrupted or video type is unsupported");
        }

        attachment.thumbnailWidth = bitmap.getWidth();
        attachment.thumbnailHeight = bitmap.getHeight();

        File thumbnailFile = core.getCache().createFile("video_thumbnail", ".jpg");
        if (thumbnailFile == null) {
            throw new Exception("Cannot create video thumbnail file");
        }
        // The stream is closed in finally, so a failed compress does not leave the cache file
        // open.
        FileOutputStream fos = new FileOutputStream(thumbnailFile);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                throw new Exception("Cannot compress video thumbnail bitmap");
            }
        } finally {
            fos.close();
        }
        attachment.localThumbnailUrl = Uri.fromFile(thumbnailFile);
        attachment.thumbnailFileSize = thumbnailFile.length();

        // This check comes after writing because the file length is only known once the JPEG is on
        // disk.
        if (attachment.thumbnailFileSize <= 0 || attachment.thumbnailWidth <= 0 || attachment.thumbnailHeight <= 0) {
            throw new Exception("cannot read video thumbnail characteristics");
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int video_x;
        int video_y;
        try {
            retriever.setDataSource(this.context, source.getUri());

            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // Integer.parseInt throws NumberFormatException if either key yields null or
            // non-numeric text; the retriever is released either way.
            video_x = Integer.parseInt(videoWidth);
            video_y = Integer.parseInt(videoHeight);
        } finally {
            retriever.release();
        }

        if (video_x <= 0 || video_y <= 0) {
            throw new Exception("cannot receive dimensions of the video");
        }

        // swap the reported dimensions when the thumbnail's orientation differs from the video's
        boolean thumbLandscape = attachment.thumbnailWidth > attachment.thumbnailHeight;
        boolean videoLandscape = video_x > video_y;
        // Example: a 320x180 thumbnail is landscape, so if the metadata reports 1080x1920 the
        // orientations differ and the attachment gets width 1920 and height 1080.
        if (thumbLandscape == videoLandscape) {
            attachment.width = video_x;
            attachment.height = video_y;
        } else {
            attachment.width = video_y;
            attachment.height = video_x;
        }

        return attachment;
    }


    /**
     * Reads the byte count, EXIF orientation and pixel bounds from one wrapped stream in that
     * order, then validates them all before building the attachment.
     */
    private MediaAttachment buildImage(UriSource source) throws Exception {
        int size;
        int orientation;
        Point imageSize;

        MarkableInputStream mis = null;
        try {
            InputStream is = source.openInputStream();
            mis = new MarkableInputStream(is);
            size = mis.available();
            orientation = ExifOrientationReader.readOrientation(mis);
            imageSize = BitmapUtils.decodeBounds(mis);

        } finally {
            if (mis != null) {
                mis.close();
            }
        }

        // A null bounds result or any non-positive value rejects the source, so callers never get
        // a zero-sized image.
        if (size <= 0 || imageSize == null || imageSize.x <= 0 || imageSize.y <= 0) {
            throw new Exception("image source is invalid");
        }

        MediaAttachment image = new MediaAttachment();
        image.localUrl = source.getUri();
        image.fileSize = size;

        // Rotated EXIF orientations swap the axes: stored pixels of 4000x3000 with a rotated flag
        // yield width 3000 and height 4000.
        if (ExifCleaner.isRotatedOrientation(orientation)) {
            image.width = imageSize.y;
            image.height = imageSize.x;
        } else {
            image.width = imageSize.x;
            image.height = imageSize.y;
        }

        return image;
    }


    private void fillFromUri(FileAttachment file, Uri uri) throws Exception {
        fillFromStream(file, UriSource.create(uri, context.getContentResolver()));
    }

    /**
     * Unlike the video path, an IOException while opening or sizing propagates here, and the
     * stream is closed before any field is set.
     */
    private void fillFromStream(FileAttachment file, UriSource source) throws IOException {
        InputStream is = null;
        int size;
        try {
            is = source.openInputStream();
            size = is.available();
        } finally {
            if (is != null) {
                is.close();
            }
        }

        file.localUrl = source.getUri();
        file.mimeType = source.getMimeType();
        file.fileName = source.getDisplayName();
        file.fileSize = size;
    }

    /**
     * The match is exact and case-sensitive, so image/JPEG and image/webp return false.
     */
    private boolean isImageMime(String mimeType) {
        switch (mimeType) {
            case "image/jpeg":
            case "image/jpg":
            case "image/png":
            case "image/bmp":
            case "image/gif":
                return true;

            default:
                return false;
        }
    }


}
