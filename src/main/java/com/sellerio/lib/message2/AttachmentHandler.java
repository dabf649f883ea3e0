/*
 * A visitor that reacts to attachments by kind. Plain files, photos and documents reach handleFile
 * through visitFileDefault. When such a file has a remote url, handleFile cancels any pending
 * download of that url and deletes its cached copy in the shared DownloadCache. Pictures go to
 * handleMedia, and every other message goes to handleOther; both of these return null.
 */
package com.sellerio.lib.message2;

import android.net.Uri;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.DownloadCache;

public class AttachmentHandler extends ResultVisitor {
    @Override
    public Object visitPicture(MediaAttachment aPictureAttachment) {
        return handleMedia(aPictureAttachment);
    }

    @Override
    protected Object visitOther(Message aMessage) {
        return handleOther(aMessage);
    }

    @Override
    protected Object visitFileDefault(FileAttachment aFileMessage) {
        return handleFile(aFileMessage);
    }

    protected Void handleOther(Message aMessage) {
        return null; //do nothing
    }

    protected Void handleFile(FileAttachment aFileMessage) {
        // A null url skips the cache work, so such an attachment passes through untouched.
        if (aFileMessage.url != null) {
            notifyUri(aFileMessage.url);
        }
        return null;
    }

    public Void handleMedia(MediaAttachment aPictureAttachment) {
        return null; //do nothing
    }

    private void notifyUri(Uri aUri) {
        CoreManager manager = CoreManager.getInstance();
        DownloadCache cache = manager.getDownloadCache();
        cache.cancel(aUri);
        cache.deleteCachedFile(aUri);
    }
}
