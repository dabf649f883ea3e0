/*
 * Guesses a MIME type from the extension at the end of the URI's string form via MimeTypeMap; an
 * empty extension or unknown type both give null.
 */
package com.sellerio.lib.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypes {
  public static String getMimeType(Uri uri) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    if (!TextUtils.isEmpty(extension)) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (!TextUtils.isEmpty(type)) {
        return type;
      }
    }
    return null;
  }
}
