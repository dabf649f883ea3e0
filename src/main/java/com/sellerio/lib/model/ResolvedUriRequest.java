/*
 * Extends ContextBase with a lazily looked-up Uri from the download cache and a separate
 * uriResolved flag that callers set through markUriResolved.
 */
package com.sellerio.lib.model;

import android.net.Uri;

import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.core.CoreManager;

public class ResolvedUriRequest extends ContextBase {
    private Uri resolvedUri;
    private boolean uriResolved = false;

    public ResolvedUriRequest(ContactTransferRequest request) {
        super(request);
    }

    /**
     * The first call asks the download cache for the request's Uri and keeps the result. If the
     * cache returns null, the next call looks it up again. uriResolved is not changed here.
     */
    public Uri getResolvedUri() {
        if (resolvedUri == null) {
            final Uri uri = getUri();
            resolvedUri = CoreManager.getInstance().getDownloadCache().getCachedUri(uri);
        }
        return resolvedUri;
    }

    public void markUriResolved() {
        this.uriResolved = true;
    }

    public boolean isUriResolved() {
        return uriResolved;
    }
}
