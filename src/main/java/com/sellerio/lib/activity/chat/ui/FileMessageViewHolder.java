/*
 * Binds a file attachment to a chat message row: a name label, a size or transfer label, and a
 * circular progress panel. attach stores the item and clears any earlier transfer, onMessage feeds
 * new progress, and both redraw through updateContent, which ends in updateMask. A tap first lets
 * UploadCancelHelper offer to cancel an upload. Otherwise FileOpener opens the local copy or
 * manages the download, and a found local file comes back through setUri, which launches a viewer
 * with a MIME type derived from the attachment.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.FileItem;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.ui.MaskedTextView;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.FileHelper;
import com.sellerio.sdk.utils.Preconditions;

public class FileMessageViewHolder extends MessageContentViewHolder<View, FileItem>
        implements UriHolder, MessageActionCallback {

    private final MaskedTextView fileNameLabel;
    private final MaskedTextView fileSizeLabel;

    private final FileProgressViewHolder progressPanel;

    /**
     * Latest transfer progress; null means no transfer, so the stored file size is shown instead
     * of a position.
     */
    private Progress transfer;

    /**
     * Given this holder as its UriHolder, so a local file it finds is handed back through setUri.
     */
    private final FileOpener downloader;
    private final UploadCancelHelper selector;

    public FileMessageViewHolder(View view) {
        super(view);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);

        Context context = view.getContext();
        downloader = new FileOpener(this, context);
        selector = new UploadCancelHelper(this);

        fileNameLabel = (MaskedTextView) view.findViewById(R.id.file_name_label);
        fileSizeLabel = (MaskedTextView) view.findViewById(R.id.file_size_label);
        View progressPanelView = view.findViewById(R.id.progress_panel);
        progressPanel = new FileProgressViewHolder(progressPanelView);
    }

    @Override
    public void attach(MessageContentListener listener, FileItem contentAdapter) {
        super.attach(listener, contentAdapter);

        FileAttachment data = contentAdapter.getAttachment();

        if (! TextUtils.isEmpty(data.fileName)) {
            fileNameLabel.setText(data.fileName);
            fileNameLabel.setVisibility(View.VISIBLE);
        } else {
            fileNameLabel.setVisibility(View.GONE);
        }

        // A recycled holder must not carry the previous item's progress into the new item.
        transfer = null;
        updateContent();
    }

    @Override
    public void onMessage(Progress transfer) {
        // Compared by reference, so only a different Progress object triggers a redraw.
        if (this.transfer != transfer) {
            this.transfer = transfer;
            updateContent();
        }
    }

    private void updateContent() {

        FileAttachment attachment = getDataAdapter().getAttachment();

        if (transfer != null) {
            float v = transfer.getRatioValue();
            progressPanel.setProgress(v);
            progressPanel.show();
            long position = transfer.getPosition();
            long total = transfer.requireTotal();
            String positionText = FileHelper.formatFileSize(position);
            // The label reads position/total, and "-" stands in for the total when it is zero or
            // less.
            String totalText = (total > 0L) ? FileHelper.formatFileSize(total) : "-";
            fileSizeLabel.setText(positionText + "/" + totalText);
        } else {
            progressPanel.invisible();
            // With no transfer the stored size is shown through Commons IO; e.g. 2048 bytes reads
            // "2 KB".
            String text = org.apache.commons.io.FileUtils.byteCountToDisplaySize(attachment.getEffectiveFileSize());
            fileSizeLabel.setText(text);
        }

        updateMask();
    }

    private void updateMask() {
        // An activated item masks both labels; invalidate makes each view redraw with the new mask
        // state.
        boolean masked = getDataAdapter().isActivated();
        fileNameLabel.setMaskText(masked);
        fileNameLabel.invalidate();
        fileSizeLabel.setMaskText(masked);
        fileSizeLabel.invalidate();
    }

    @Override
    public Uri getUri() {
        return getDataAdapter().getAttachment().url;
    }

    /**
     * Receives a local file rather than storing a URI: it opens the file in an external viewer
     * with read permission granted, and shows a message instead of failing when no app handles the
     * type.
     */
    @Override
    public void setUri(Uri uri) {
        FileAttachment attachment = getDataAdapter().getAttachment();
        String mimeType = mimeType(attachment);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        try {
            getListener().startActivity(intent, null);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ActivityNavigator.showMessage(view.getContext(), R.string.sf__chat_no_handler_for_the_file);
        }
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        updateMask();
    }

    /**
     * Returns the extension, not a name, taken from fileName or, when that is empty, from the
     * URL's last path segment; null when neither yields one.
     */
    private static String fileName(FileAttachment attachment) {

        String name;

        if (! TextUtils.isEmpty(attachment.fileName)) {
            name = attachment.fileName;
        } else {
            name = attachment.url.getLastPathSegment();
        }

        if (! TextUtils.isEmpty(name)) {
            String ext = FileHelper.getExtension(name);
            if (! TextUtils.isEmpty(ext)) {
                return ext;
            }
        }

        return null;
    }

    /**
     * A declared MIME type wins. Otherwise the extension is looked up in Android's MimeTypeMap;
     * e.g. "report.pdf" gives "pdf" and then "application/pdf". A missing or unknown extension
     * falls back to "application/octet-stream".
     */
    static String mimeType(FileAttachment attachment) {

        String result;

        if (attachment.mimeType != null) {
            result = attachment.mimeType;
        } else {

            String ext = fileName(attachment);

            if (! TextUtils.isEmpty(ext)) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (! TextUtils.isEmpty(mimeType)) {
                    result = mimeType;
                } else {
                    result = "application/octet-stream";
                }
            } else {
                result = "application/octet-stream";
            }

        }

        return result;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // True means the tap was used for the upload-cancel prompt, so only otherwise is the
            // file opened or downloaded.
            if (! selector.confirmCancelUpload()) {
                FileAttachment attachment = getDataAdapter().getAttachment();
                downloader.openOrDownload(attachment.localUrl, attachment.url, attachment.encryptionKey, attachment.getEffectiveFileSize());
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long press is consumed only when the list handles it.
            return getListener().onLongClick();
        }
    };

    private static class FileProgressViewHolder extends ViewWrapper<View> {

        public FileProgressViewHolder(View view) {
            super(view);
            percentLabel = (TextView) view.findViewById(R.id.percent_label);
            progressBar = (HoloCircularProgressBar) view.findViewById(R.id.progress);
        }

        private final TextView percentLabel;
        private final HoloCircularProgressBar progressBar;

        public void setProgress(float value) {
            value = Preconditions.checkNotNull(value);
            progressBar.setProgress(value);
            progressBar.setVisibility(View.VISIBLE);

            final int maxPercent = 99;
            // The ratio is truncated and capped, so 0.997 and even 1.0 both read "99%".
            int p = Math.min((int) (value * 100), maxPercent);
            percentLabel.setText(p + "%");
        }

    }
}
