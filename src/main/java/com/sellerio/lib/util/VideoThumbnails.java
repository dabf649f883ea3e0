/*
 * Grabs one frame of a video with MediaMetadataRetriever and scales it to the requested size; a
 * runtime failure while reading gives null rather than an exception.
 */
package com.sellerio.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class VideoThumbnails {
  public static Bitmap getVideoThumbnail(Context context, Uri videoUri, int width, int height) throws IOException {
    Bitmap thumb = null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(context, videoUri);
      // A negative time lets the retriever choose a representative frame.
      thumb = retriever.getFrameAtTime(-1);
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      try {
        // Release runs even when setDataSource failed, and its own failure is ignored so the frame
        // already read is kept.
        retriever.release();
      } catch (RuntimeException e) {
        // ignore
      }
    }
    return thumb != null ? BitmapUtils.scaleThumbnail(thumb, width, height) : null;
  }
}
