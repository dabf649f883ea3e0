/*
 * Picasso request handler for encrypted images: canHandleRequest accepts hierarchical uris that
 * carry a "key" query parameter, and load strips the query, downloads the bare uri with OkHttp,
 * decrypts the body with AesStreams using the hex key from that parameter, and hands Picasso the
 * plaintext from memory.
 */
package com.sellerio.lib.image;

import android.net.Uri;

import com.sellerio.lib.util.AesStreams;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Loads an encrypted image for Picasso: the uri carries the image's hex key as its "key" query
 * parameter (ImageRequestBuilder); the file is fetched without it and decrypted.
 */
public class EncryptedImageHandler extends RequestHandler {
    private final OkHttpClient client;

    public EncryptedImageHandler(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // isHierarchical is checked first because Uri.getQueryParameter throws on opaque uris such
        // as mailto: ones.
        return data.uri != null && data.uri.isHierarchical() && data.uri.getQueryParameter("key") != null;
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // clearQuery drops every parameter, not only the key, so the file is requested at its bare
        // path.
        Uri file = data.uri.buildUpon().clearQuery().build();
        Response response = client.newCall(new com.squareup.okhttp.Request.Builder().url(file.toString()).build()).execute();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try {
            AesStreams.decryptTo(response.body().byteStream(), image, AesStreams.keyFromHex(data.uri.getQueryParameter("key")), null);
        } catch (Exception e) {
            // Any failure here, a bad hex key or a cipher error alike, reaches Picasso as an
            // IOException.
            throw new IOException(e);
        } finally {
            // The body is closed whether decryption succeeded or not; the whole image is already
            // buffered in memory by then.
            response.body().close();
        }
        return new Result(new ByteArrayInputStream(image.toByteArray()), Picasso.LoadedFrom.NETWORK);
    }
}
