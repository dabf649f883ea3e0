/*
 * Copies an input stream to an output stream in 1024-byte chunks, reporting the running byte total
 * after each chunk, and closes both streams whether the copy finishes or fails.
 */
package com.sellerio.sdk.cloud.amazon;

import com.sellerio.sdk.cloud.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class StreamCopy {

    public static void copyStream(InputStream inputStream, OutputStream outputStream, long streamLength, ProgressListener listener) throws IOException {
        BufferedInputStream reader = new BufferedInputStream(inputStream);
        BufferedOutputStream writer = new BufferedOutputStream(outputStream);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            long totalRead = 0;
            while ((bytesRead = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                // A listener that returns false aborts the copy with InterruptedIOException.
                if ((listener != null) && !listener.onProgress(totalRead, streamLength)) {
                    throw new InterruptedIOException();
                }
            }
        }
        finally {
            // Closing the buffered wrappers also closes the caller's input stream and the given
            // output stream, and it flushes any bytes still buffered in the writer.
            reader.close();
            writer.close();
        }
    }
}
