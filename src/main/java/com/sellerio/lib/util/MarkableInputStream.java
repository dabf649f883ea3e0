package com.sellerio.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that can return to a saved position. Bytes read after {@link #savePosition(int)} are kept,
 * up to the read limit given there, so that {@link #reset(long)} can replay them.
 */
public class MarkableInputStream extends InputStream {
    private final InputStream in;
    /** Position of the next byte returned. */
    private long position;
    /** Bytes kept since the saved position; buffer[0] is the byte at bufferStart. */
    private byte[] buffer = new byte[0];
    private long bufferStart;
    private int bufferLength;
    /** Position past which bytes are no longer kept, or -1 while no position is saved. */
    private long limit = -1;

    public MarkableInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Saves the current position and returns it as a token for {@link #reset(long)}, which stays valid for the
     * next readLimit bytes.
     */
    public long savePosition(int readLimit) {
        long end = bufferStart + bufferLength;
        if (position < end) {
            // Keep the kept bytes that are still ahead of the position.
            int from = (int) (position - bufferStart);
            buffer = Arrays.copyOfRange(buffer, from, Math.max(bufferLength, from + readLimit));
            bufferLength -= from;
        } else {
            buffer = new byte[Math.max(0, Math.min(readLimit, 8192))];
            bufferLength = 0;
        }
        bufferStart = position;
        limit = position + readLimit;
        return position;
    }

    /**
     * Returns to a position saved by {@link #savePosition(int)}.
     *
     * @throws IOException when the position is no longer kept.
     */
    public void reset(long token) throws IOException {
        if (limit < 0 || token < bufferStart || token > bufferStart + bufferLength) {
            throw new IOException("Cannot reset");
        }
        position = token;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        long end = bufferStart + bufferLength;
        if (position < end) {
            int n = (int) Math.min(len, end - position);
            System.arraycopy(buffer, (int) (position - bufferStart), b, off, n);
            position += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n <= 0) {
            return n;
        }
        if (limit >= 0 && position + n <= limit) {
            keep(b, off, n);
        } else if (limit >= 0) {
            // Read past the limit: the saved position is lost.
            limit = -1;
            bufferLength = 0;
            buffer = new byte[0];
        }
        position += n;
        bufferStart = limit >= 0 ? bufferStart : position;
        return n;
    }

    private void keep(byte[] b, int off, int n) {
        if (bufferLength + n > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(bufferLength + n, buffer.length * 2));
        }
        System.arraycopy(b, off, buffer, bufferLength, n);
        bufferLength += n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] scratch = new byte[(int) Math.min(Math.max(n, 0), 4096)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(scratch, 0, (int) Math.min(scratch.length, n - skipped));
            if (r <= 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, bufferStart + bufferLength - position + in.available());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
