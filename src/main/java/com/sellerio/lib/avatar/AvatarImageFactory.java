/*
 * Builds initials-and-color avatar models for users and groups, and uploads a picked image as a
 * new avatar. The upload first tries to decode the image down to the large avatar size and
 * re-encode it as JPEG, copying its EXIF orientation across through a temporary file. If the image
 * cannot be decoded, the raw content behind the URI is uploaded instead. Each upload is named from
 * the session's ID plus a random UUID and returns the URI reported by the uploader; the decoding
 * and upload steps block.
 */
package com.sellerio.lib.avatar;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.R;
import com.sellerio.lib.aws.Uploader;
import com.sellerio.lib.core.AppConstants;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.BitmapUtils;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.lib.util.FileHelper;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.content.UnsupportedSchemeException;
import com.sellerio.lib.util.content.UriSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Pattern;

public class AvatarImageFactory {

    private final CoreManager app;

    public AvatarImageFactory(CoreManager app) {
        this.app = Preconditions.checkNotNull(app);
    }

    public AvatarModel fromTextData(User user) {
        return ModelFactory.fromUser(user);
    }

    public AvatarModel fromContactData(Group contact) {
        return ModelFactory.fromGroup(contact);
    }

    public Uri uploadAvatar(Uri uri, String to) throws Exception {
        MainThread.assertNotMainThread();
        Uploader.UploadResult result;
        Uploader uploader = new Uploader();
        // A null image means the URI could not be read as a bitmap, so its bytes are sent
        // unchanged through uploadUri.
        LoadedImage image = loadImage(uri);
        String fileName = newFileName();
        if(image != null) {
            result = uploadImage(uploader, image, fileName, to);
        }
        else {
            result = uploadUri(uploader, uri, fileName, to);
        }

        return result.getUri();
    }

    private Uploader.UploadResult uploadImage(Uploader uploader, LoadedImage image, String fileName, String to) throws Exception {
        Uploader.UploadResult result;
        // With an orientation tag, the bitmap is re-encoded to a temp JPEG, the tag is written
        // back into that file, and the file is uploaded. Without a tag, the JPEG bytes are
        // uploaded straight from memory.
        if(image.orientation != null) {
            try {
                // A null temp file means the cache could not supply or fill one, so the bitmap is
                // uploaded without the orientation tag.
                File tempFile = writeTempFile(image.bitmap);
                if(tempFile != null) {
                    try {
                        // carry the source orientation over to the re-encoded image
                        String path = tempFile.getAbsolutePath();
                        android.support.media.ExifInterface exif = new android.support.media.ExifInterface(path);
                        exif.setAttribute("Orientation", image.orientation);
                        exif.saveAttributes();

                        result = uploadUri(uploader, Uri.fromFile(tempFile), fileName, to);
                    }
                    finally {
                        // Deleted whether or not the upload succeeds, so temp files do not pile up
                        // in the cache.
                        tempFile.delete();
                    }
                }
                else {
                    result = uploadBitmap(uploader, image.bitmap, fileName, to);
                }
            }
            catch(Exception error) {
                // Any failure on the EXIF path, including a failed upload, is retried once as a
                // plain in-memory JPEG upload without the orientation tag.
                error.printStackTrace();
                result = uploadBitmap(uploader, image.bitmap, fileName, to);
            }
        }
        else {
            result = uploadBitmap(uploader, image.bitmap, fileName, to);
        }

        return result;
    }

    private File writeTempFile(Bitmap bitmap) {
        // Returns null when the cache cannot create the file or writing fails; a half-written file
        // is deleted first.
        File file = app.getCache().createTempFile("avatar", ".jpg");
        if(file != null) {
            try {
                byte[] bytes = BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.JPEG, 90);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                FileHelper.copyToFile(file, stream);
            }
            catch(IOException e) {
                file.delete();
                file = null;
            }
        }

        return file;
    }

    private String newFileName() {
        CoreManager app = CoreManager.getInstance();
        String from = app.requireSession().getJid();
        String localPart = EmailUtils.getLocalPart(from);
        // The result is the local part of the session's JID, an underscore, and a random UUID
        // string, so each upload gets a fresh object name.
        String fileName = localPart + "_" + UUID.randomUUID().toString();
        return fileName;
    }

    private Uploader.UploadResult uploadUri(Uploader uploader, Uri uri, String fileName, String to) throws Exception {
        ContentResolver resolver = app.getContext().getContentResolver();
        // The cast picks the execute overload that takes a ProgressListener2, with no progress
        // reporting.
        Uploader.UploadResult result = uploader.newBuilder()
                .setRequireName(true)
                .setSource(resolver, uri)
                .setPathTemplate(to)
                .setObjectName(fileName)
                .execute((Uploader.ProgressListener2)null);

        return result;
    }

    private Uploader.UploadResult uploadBitmap(Uploader uploader, Bitmap bitmap, String fileName, String to) throws Exception {
        byte[] bytes = BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.JPEG, 90);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        try {
            // Unlike uploadUri, a byte stream carries no name of its own, so a file name is passed
            // explicitly; the stream is closed even if execute throws.
            Uploader.UploadResult result = uploader.newBuilder()
                    .setStream(byteStream)
                    .setPathTemplate(to)
                    .setObjectName(fileName)
                    .setFileName("jpg")
                    .execute((Uploader.ProgressListener2)null);
            return result;
        }
        finally {
            byteStream.close();
        }
    }

    /**
     * Returns null when the URI scheme is unsupported, the bounds cannot be read, the stream
     * cannot be opened, or decoding yields no bitmap. The source is opened three times: once each
     * for bounds, pixels and EXIF.
     */
    private LoadedImage loadImage(Uri uri) {
        Resources resources = this.app.getContext().getResources();
        ContentResolver resolver = this.app.getContext().getContentResolver();
        UriSource source;
        try {
            source = UriSource.create(uri, resolver);
        }
        catch(UnsupportedSchemeException e) {
            e.printStackTrace();
            return null;
        }

        Point bounds = readBounds(source);
        if(bounds == null) {
            return null;
        }

        LoadedImage result = null;
        // Edge length in pixels of the square that both subsampling and the final scaling aim at.
        int size = resources.getDimensionPixelSize(R.dimen.sf__large_avatar_size_px);
        // Bounds are read first so decoding can subsample instead of loading full-resolution
        // pixels.
        int sampleSize = BitmapUtils.calculateInSampleSize(bounds.x, bounds.y, size, size);

        InputStream stream;
        try {
            stream = source.openInputStream();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.decodeSampledStream(stream, sampleSize);
            if(bitmap != null) {
                // Subsampling only reduces coarsely, so the bitmap is scaled again to fit the
                // target square.
                bitmap = BitmapUtils.scaleThumbnail(bitmap, size, size);
            }
        }
        finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }

        String orientation = null;
        if(bitmap != null) {
            try {
                // The decode stream was consumed and closed, so EXIF needs a fresh stream.
                stream = source.openInputStream();
                try {
                    android.support.media.ExifInterface exif = new android.support.media.ExifInterface(stream);
                    orientation = exif.getAttribute("Orientation");
                }
                finally {
                    org.apache.commons.io.IOUtils.closeQuietly(stream);
                }
            }
            catch(IOException e) {
                // Failing to read EXIF is not fatal: the image is still returned, with a null
                // orientation.
                e.printStackTrace();
            }

            result = new LoadedImage(bitmap, orientation);
        }
        return result;
    }

    /**
     * Returns null if the stream cannot be opened; once opened, the stream is closed whether or
     * not decoding the bounds succeeds.
     */
    private Point readBounds(UriSource source) {
        InputStream stream;
        try {
            stream = source.openInputStream();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return BitmapUtils.decodeBounds(stream);
        }
        finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Pairs a decoded bitmap with its raw EXIF orientation string. The bitmap is never null; the
     * orientation is null when it is absent or unreadable.
     */
    private static class LoadedImage {
        public final Bitmap bitmap;
        public final String orientation;
        public LoadedImage(Bitmap bitmap, String orientation) {
            this.bitmap = Preconditions.checkNotNull(bitmap);
            this.orientation = orientation;
        }
    }

    private static class ModelFactory {

        /**
         * Splits on runs of whitespace or '@', so '12345@host' gives the parts '12345' and 'host'.
         */
        private static final Pattern SEPARATOR = Pattern.compile("[\\s@]+");

        public static AvatarModel fromUser(User user) {
            String initials = initialsOf(user.name);
            int color = colorFor(user.jid);
            return new AvatarModel(initials, color);
        }

        public static AvatarModel fromGroup(Group group) {
            String initials = initialsOf(group.name);
            int color = colorFor(group.chatKey);
            return new AvatarModel(initials, color);
        }

        private static int colorFor(String jid) {
            // Example: with five colors and a hash of -7, abs gives 7, and 7 % 5 picks index 2;
            // the same ID always maps to the same color.
            int index = Math.abs(jid.hashCode()) % AppConstants.avatarColors.length;
            return AppConstants.avatarColors[index];
        }

        private static String initialsOf(String name) {
            Preconditions.checkNotNull(name);
            String[] parts = ModelFactory.SEPARATOR.split(name);
            // Pattern.split drops trailing empty strings, so a name made only of spaces or '@'
            // yields no parts and empty initials.
            if(parts == null || parts.length == 0) {
                return "";
            }
            else {
                String initials;
                String first = parts[0];
                // Numeric first part: '12345' alone, or followed only by the account's own domain,
                // gives its last three digits '345', and '42' stays '42'. '12345 Ann Lee' gives
                // 'AL' from the second and last parts, while '12345 Ann' gives 'A'.
                if (TextUtils.isDigitsOnly(first)) {
                    String second;
                    if (parts.length > 1) {
                        second = parts[1];
                    }
                    else {
                        second = null;
                    }

                    String serverPart = CoreManager.getInstance().getAccountStore().getDomain();
                    if (second == null || second.equals(serverPart)) {
                        int takeFrom = Math.max(first.length() - 3, 0);
                        initials = first.substring(takeFrom, first.length());
                    } else {
                        initials = "" + second.charAt(0);
                        if (parts.length > 2) {
                            char firstTail = parts[parts.length - 1].charAt(0);
                            initials += firstTail;
                        }
                    }
                }
                else {
                    // Example: 'Ann Marie Lee' gives 'AL' from the first and last parts, and a
                    // single word gives one letter.
                    initials = "" + first.charAt(0);
                    if (parts.length > 1) {
                        char firstTail = parts[parts.length - 1].charAt(0);
                        initials += firstTail;
                    }
                }

                return initials;
            }
        }
    }
}
