/*
 * OkHttp request body that streams an okio Source into the sink in chunks, flushing each one and
 * reporting cumulative bytes to a listener. The factory methods wrap an InputStream as the source.
 * writeTo reads the source to its end and closes it, so a second write has nothing left to send.
 */
package com.sellerio.lib.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.InputStream;

public class ProgressRequestBody extends RequestBody {
  private final okio.Source source;
  private final MediaType mediaType;
  private final ProgressListener2 listener;
  private final long length;

  public static ProgressRequestBody createFromStream(InputStream stream, MediaType mediaType, ProgressListener2 listener) throws IOException {
    // available() counts bytes readable without blocking, which need not be the whole stream, so
    // the length is exact only when the stream reports its full size.
    return createFromStreamWithLength(stream, mediaType, stream.available(), listener);
  }

  public static ProgressRequestBody createFromStreamWithLength(InputStream stream, MediaType mediaType, long length, ProgressListener2 listener) throws IOException {
    okio.Source source = okio.Okio.source(stream);
    return new ProgressRequestBody(source, mediaType, length, listener);
  }

  public ProgressRequestBody(okio.Source source, MediaType mediaType, long length, ProgressListener2 listener) {
    this.source = com.sellerio.sdk.utils.Preconditions.checkNotNull(source);
    this.mediaType = com.sellerio.sdk.utils.Preconditions.checkNotNull(mediaType);
    this.listener = com.sellerio.sdk.utils.Preconditions.checkNotNull(listener);
    // length is taken as given: it is both the reported content length and the total passed to the
    // listener.
    this.length = length;
  }

  @Override
  public MediaType contentType() {
    return mediaType;
  }

  @Override
  public long contentLength() throws IOException {
    return length;
  }

  @Override
  public void writeTo(okio.BufferedSink sink) throws IOException {
    long totalBytesWritten = 0;
    try {
      long bytesRead;
      // Reads up to 2048 bytes straight into the sink's buffer; -1 marks end of stream. With full
      // reads, a 5000-byte stream reports 2048, 4096, then 5000.
      while ((bytesRead = source.read(sink.buffer(), 2048)) != -1) {
        sink.flush();
        totalBytesWritten += bytesRead;
        listener.onProgress(totalBytesWritten, length);
      }
    } finally {
      // The source is closed even when reading, flushing or the listener throws.
      Util.closeQuietly(source);
    }
  }

  /**
   * Called once per chunk, on the thread writing the body.
   */
  public interface ProgressListener2 {
    /**
     * @param totalBytesWritten Total number of bytes written so far
     * @param totalBytes Total number of bytes that one must write
     */
    public void onProgress(long totalBytesWritten, long totalBytes);
  }
}
