package com.sellerio.lib.activity.assets;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Utilities for handling asset resources.
 */
public final class AssetUtils {

    private static final String TAG = "SF";

    private static final String ASSET_PREFIX = "asset:";
    private static final String URL_PREFIX = "url:";

    /**
     * Check whether a URI refers to an asset.
     *
     * @param uri the URI to check
     * @return true if this URI refers to an asset.
     */
    public static boolean isAssetUri(String uri) {
        // A null uri throws NullPointerException, and the prefix match is case sensitive.
        return uri.startsWith(ASSET_PREFIX);
    }

    /**
     * Returns the contents of an asset, if the URI references one
     *
     * @param context context to use
     * @param uri     uri to evaluate
     * @return the contents of the asset, or null if the URI does not refer to an asset
     */
    public static String resolveAsset(Context context, String uri) {
        // The prefix is stripped to get the asset path; for example, "asset:a/b.txt" reads
        // "a/b.txt". The result is also null when reading fails.
        if (isAssetUri(uri))
            return readAssetText(context, uri.substring(ASSET_PREFIX.length()));

        return null;
    }

    /**
     * Open a URL specified by the supplied URI in the user's browser or other application. If the URI is not
     * prefixed with `url:`, the request is ignored.
     *
     * @param context the Android context to use when providing a URL
     * @param uri     the URI describing the URL
     */
    public static void openUrl(Context context, String uri) {
        // URIs without the prefix are silently ignored. startActivity throws
        // ActivityNotFoundException if no app handles the URL.
        if (uri.startsWith(URL_PREFIX)) {
            String url = uri.substring(URL_PREFIX.length());
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private static String readAssetText(Context context, String name) {
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(name);

            // A null charset makes IOUtils decode with the platform default charset.
            return IOUtils.toString(inputStream, (Charset) null);
        } catch (IOException ex) {
            // Read errors are logged and turned into null, never thrown.
            Log.e(TAG, "error reading file " + name, ex);
            return null;
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
}
