/*
 * Copies an input stream to an output stream, optionally reporting progress and letting a callback
 * stop the transfer. The two-argument copy goes through copyAndClose, so both streams are closed
 * afterwards; the three-argument copy leaves them open and uses Commons IO when there is no
 * callback, or a 4096-byte loop that asks the callback after each write.
 */
package com.sellerio.lib.util;

import com.sellerio.lib.error.TransferInterruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public interface CopyProgressCallback {
        /**
         * Receives the running byte total after each write; returning false stops the copy.
         */
        boolean shouldContinue(long transferred);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copyAndClose(input, output, null);
    }

    public static long copy(InputStream input, OutputStream output, CopyProgressCallback callback) throws IOException {
        return callback != null
                ? copyWithCallback(input, output, callback)
                : org.apache.commons.io.IOUtils.copy(input, output);
    }

    public static long copyAndClose(InputStream input, OutputStream output, CopyProgressCallback callback) throws IOException {
        try {
            return copy(input, output, callback);
        } finally {
            // Runs even when the copy throws: the input is closed first, then the output is
            // flushed and closed.
            input.close();
            output.flush();
            output.close();
        }
    }

    public static long copyWithCallback(InputStream input, OutputStream output, CopyProgressCallback callback) throws IOException {
        byte[] data = new byte[4096];

        int r;
        long nbytes = 0;
        while((r = input.read(data)) != -1) {
            output.write(data, 0, r);
            nbytes += r;
            if(!callback.shouldContinue(nbytes)) {
                // Bytes already written stay written; the exception carries the running total cast
                // to int.
                throw new TransferInterruptedException((int) nbytes);
            }
        }
        output.flush();
        return nbytes;
    }
}
