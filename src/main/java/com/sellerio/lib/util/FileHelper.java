/*
 * Small file helpers: extension lookup through Apache Commons IO, copying a stream into a file,
 * human-readable sizes in 1024 steps, and turning a Uri's path into a File.
 */
package com.sellerio.lib.util;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
    public static String getExtension(String path, boolean withDot) {
        String ext = org.apache.commons.io.FilenameUtils.getExtension(path);
        // With withDot, "a/b.jpg" gives ".jpg"; an empty extension stays "" instead of becoming
        // ".".
        return withDot && !ext.isEmpty() ? "." + ext : ext;
    }

    public static String getExtension(String path) {
        return getExtension(path, false);
    }

    public static void copyToFile(File file, InputStream stream) throws IOException {
        FileOutputStream output;
        try {
            // If the file cannot be opened the input is closed and the method returns quietly;
            // otherwise StreamUtils.copy closes both streams.
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            stream.close();
            return;
        }

        StreamUtils.copy(stream, output);
    }

    public static String formatFileSize(long size) {
        String fileSize = null;
        long divisor = 1024 * 1024 * 1024L;
        long value;
        // Each unit is truncated to a whole number in steps of 1024: 1536 gives "1 KB", 1073741823
        // gives "1023 MB", and values below 1024 print in bytes.
        if((value = size / divisor) > 0) {
            fileSize = String.valueOf(value) + " GB";
        }  else if((value = size / (divisor /= 1024)) > 0) {
            fileSize = String.valueOf(value) + " MB";
        } else if((value = size / (divisor /= 1024)) > 0) {
            fileSize = String.valueOf(value) + " KB";
        } else {
            fileSize = String.valueOf(size) + " B";
        }

        return fileSize;
    }

    public static File toFile(Uri uri) {
        // Uses only the Uri's path part; scheme and authority are ignored.
        return new File(uri.getPath());
    }
}
