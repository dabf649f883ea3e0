/*
 * Loads one image URI through the shared Picasso instance. It can load asynchronously into an
 * internal Target that reports to a LoadListener, or synchronously with loadBitmapSync. Each
 * request is built fresh by createRequest with the transformations added so far. The target field
 * marks a pending asynchronous load: load starts one only when none is pending, a successful load
 * clears it, and cancel drops it.
 */
package com.sellerio.lib.avatar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AvatarImageLoader {
    private final Uri uri;
    /**
     * Created on first use; transformations are applied in the order added, and only to requests
     * built after they were added.
     */
    private List<Transformation> transformations;
    private LoadListener listener;
    private LoadTarget target;

    public AvatarImageLoader(final Uri uri) {
        this.uri = Preconditions.checkNotNull(uri);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void addTransformation(Transformation transformation) {
        if (transformations == null) {
            transformations = new ArrayList<>();
        }
        transformations.add(transformation);
    }

    public void load() {
        // A second call while a request is pending does nothing. The field also keeps the target
        // strongly referenced until the request completes or is cancelled.
        if (target == null) {
            target = new LoadTarget();
            createRequest().into(target);
        }
    }

    public Bitmap loadBitmapSync() throws IOException {
        // Picasso's get blocks the calling thread and must not be called on the main thread.
        return createRequest().get();
    }

    private RequestCreator createRequest() {
        RequestCreator requestCreator = CoreManager.getInstance().getPicasso().load(uri);
        if (transformations != null) {
            for (Transformation transformation : transformations) {
                requestCreator.transform(transformation);
            }
        }
        return requestCreator;
    }

    public void cancel() {
        if (target != null) {
            CoreManager.getInstance().getPicasso().cancelRequest(target);
            target = null;
        }
    }

    /**
     * Base class with a no-op default, so a subclass overrides only the callback it needs.
     */
    public static abstract class LoadListener {
        void onBitmapLoaded(Bitmap bitmap) {

        }
    }

    private class LoadTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Clearing the field first lets a later load call start a new request.
            target = null;
            if (listener != null) {
                listener.onBitmapLoaded(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
