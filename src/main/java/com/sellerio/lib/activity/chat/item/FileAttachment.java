/*
 * Implements AttachmentDownloader for one ContactTransferRequest by watching the app download
 * cache and event bus. addListener computes the starting state from the cache and subscribes,
 * removeListener unsubscribes, and only one listener is allowed. Bus events for the same URI move
 * the state to DOWNLOAD_COMPLETE or NOT_DOWNLOADED or signal progress. Progress is read from the
 * cache on each call.
 */
package com.sellerio.lib.activity.chat.item;

import android.net.Uri;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.DownloadCache;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.model.ContextBase;
import com.sellerio.lib.model.ContextDataRequest;
import com.sellerio.lib.model.FlaggedRequest;
import com.sellerio.lib.model.ResolvedUriRequest;
import com.sellerio.lib.util.MathUtils;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;
import static com.sellerio.sdk.utils.Preconditions.checkState;

public class FileAttachment implements AttachmentDownloader {
    private final ContactTransferRequest uriSource;

    public FileAttachment(final ContactTransferRequest uriSource) {
        this.uriSource = checkNotNull(uriSource);
    }

    @Override
    public void addListener(final Listener listener) {
        checkState(this.listener == null);

        this.listener = listener;
        // The state is first computed here, so getState returns null before the first addListener.
        state = computeState();

        CoreManager.getInstance().getEventBus().register(this);
    }

    @Override
    public void removeListener(Listener listener) {
        checkState(this.listener == listener);

        CoreManager.getInstance().getEventBus().unregister(this);
        this.listener = null;
    }


    private Listener listener;
    private DownloadState state;

    @Override
    public DownloadState getState() {
        return state;
    }

    @Override
    public float getProgress() {
        float value;
        // Not complete: the cache's ratio is used if given. Otherwise position over size is
        // clamped to 0 to 1, so 300 of 1200 bytes gives 0.25. With no entry or no size the result
        // is 0.
        if (state != DownloadState.DOWNLOAD_COMPLETE) {
            Uri uri = uriSource.getUri();
            Progress progress = CoreManager.getInstance().getDownloadCache().getProgress(uri);
            if (progress != null) {
                Float ratio = progress.getRatio();
                if (ratio != null) {
                    value = ratio;
                } else {
                    Long size = uriSource.getSize();
                    if (size != null) {
                        value = MathUtils.clamp((float) progress.getPosition() / size.longValue(), 0, 1);
                    } else {
                        value =  0;
                    }
                }
            } else {
                value =  0;
            }
        } else{
            value =  1;
        }
        return value;
    }


    @Override
    public void start() {
        // DOWNLOADING is reported at once, before any event. Like every setState call, this needs
        // a registered listener.
        uriSource.enqueue();
        setState(DownloadState.DOWNLOADING);
    }

    @Override
    public void cancel() {
        // Only asks the cache to cancel; the state here changes only through start or bus events.
        Uri uri = uriSource.getUri();
        CoreManager.getInstance().getDownloadCache().cancel(uri);
    }

    private void setState(DownloadState value) {
        // Unchanged values send no notification, so repeated events do not notify again.
        if (state != value) {
            state = checkNotNull(value);
            listener.onStateChanged();
        }
    }

    private DownloadState computeState() {
        Uri uri = uriSource.getUri();
        DownloadCache cache = CoreManager.getInstance().getDownloadCache();
        // An in-progress entry wins over a cached copy when the cache holds both.
        if (cache.getProgress(uri) != null) {
            return DownloadState.DOWNLOADING;
        } else if (cache.getCachedUri(uri) != null) {
            return DownloadState.DOWNLOAD_COMPLETE;
        } else {
            return DownloadState.NOT_DOWNLOADED;
        }
    }


    @Subscribe
    public void onEvent(ContextBase request) {
        Uri uri = uriSource.getUri();
        // Events for other URIs are ignored. ContextDataRequest only signals progress, and
        // ContextBase types not tested here are ignored.
        if (request.getUri().equals(uri)) {
            if (request instanceof ResolvedUriRequest) {
                ((ResolvedUriRequest) request).markUriResolved();
                setState(DownloadState.DOWNLOAD_COMPLETE);
            } else if (request instanceof ContextDataRequest) {
                listener.onChanged();
            } else if (request instanceof FlaggedRequest) {
                setState(DownloadState.NOT_DOWNLOADED);
            }
        }
    }
}
