/*
 * Loads one image for a MediaAttachment through Picasso, with the fragment itself as the Picasso
 * target. The caller sets the request once, may set a listener, then calls load, which resolves a
 * Uri and moves the state to LOADING. Picasso's callbacks move it to LOADED or FAILED, keep the
 * bitmap and notify the listener. The request is written to and read back from the saved instance
 * state under the "image" key.
 */
package com.sellerio.lib.activity.image;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.image.ImageRequestBuilder;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.content.UnsupportedSchemeException;
import com.sellerio.lib.util.content.UriSource;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageFragment extends Fragment implements Target {

    public enum LoadState { IDLE, LOADING, LOADED, FAILED }

    public interface ImageListener {
        void onStateChanged(LoadState oldState, LoadState newState);
        void onLoaded(Bitmap bitmap);
        void onFailed();
    }

    /**
     * Starts at IDLE. load sets LOADING, and the Picasso callbacks set LOADED or FAILED.
     */
    private LoadState state = LoadState.IDLE;
    private Bitmap bitmap;
    private ImageListener listener;

    private MediaAttachment request;

    public void setRequest(MediaAttachment request) {
        // A request may be set only once; a second call fails the state check.
        Preconditions.checkState(this.request == null);
        this.request = Preconditions.checkNotNull(request);
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its state, bitmap and listener fields when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("image", request);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            request = savedInstanceState.getParcelable("image");
    }

    public LoadState getState() {
        return state;
    }

    private void setState(LoadState newState) {
        // Listeners are called only on a real change, so old and new state always differ.
        if (state != newState) {
            LoadState oldState = state;
            state = newState;

            if (listener != null)
                listener.onStateChanged(oldState, state);
        }
    }

    /**
     * A local file is used when its UriSource exists; an unsupported scheme shows an error and
     * falls through to the remote url with its encryption key. With neither, Uri.EMPTY is
     * returned.
     */
    private static Uri buildUri(Context activity, MediaAttachment request) {
        if (request.localUrl != null) {
            UriSource uriSource = null;
            try {
                ContentResolver contentResolver = activity.getContentResolver();
                uriSource = UriSource.create(request.localUrl, contentResolver);
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
                ActivityNavigator.showError(activity);
            }
            if (uriSource != null && uriSource.exists())
                return uriSource.getUri();
        }

        if (request.url != null) {
            return new ImageRequestBuilder(request.url)
                    .setKey(request.encryptionKey)
                    .build();
        }

        return Uri.EMPTY;
    }

    public void load() {
        Preconditions.checkState(request != null);
        // Retrying after FAILED is allowed, but not while LOADING or after LOADED.
        Preconditions.checkState(state == LoadState.IDLE || state == LoadState.FAILED);
        setState(LoadState.LOADING);
        Uri uri = buildUri(getActivity(), request);

        // NO_STORE keeps the decoded bitmap out of Picasso's memory cache; this fragment holds it
        // instead.
        CoreManager.getInstance().getPicasso().load(uri)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(this);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The state changes before the field is set, so onStateChanged still sees the previous
        // bitmap through getBitmap().
        setState(LoadState.LOADED);
        this.bitmap = bitmap;

        if (listener != null)
            listener.onLoaded(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        // A failure leaves any earlier bitmap in place.
        setState(LoadState.FAILED);

        if (listener != null)
            listener.onFailed();
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        /* not implemented */
    }
}
