/*
 * Binds an image-like media attachment to a chat row. attach sizes the view to the image's aspect
 * ratio and calls loadImage, which loads a thumbnail through Picasso; onDataChanged reloads it.
 * onMessage stores new progress, and updateProgress shows the overlay only when a transfer exists
 * and the image has loaded. detach cancels the pending Picasso request. Taps go through
 * UploadCancelHelper first and otherwise open ImageViewerActivity, while long presses go to the
 * listener.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.ImageViewerActivity;
import com.sellerio.lib.activity.chat.item.DataItem;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.image.ImageRequestBuilder;
import com.sellerio.lib.image.MimeTypes;
import com.sellerio.lib.image.transform.BlurTransformation;
import com.sellerio.lib.image.transform.SizeTransformation;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.FileHelper;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SchemeUtils;

public class ImageMessageViewHolder<TData extends MediaAttachment, TDataAdapter extends DataItem<TData>>
        extends MessageContentViewHolder<View, TDataAdapter>
        implements MessageActionCallback {

    private final ImageView imageView;

    private final UploadCancelHelper selector;

    private final ImageProgressViewHolder progressContainer;

    private final Drawable emptyDrawable;
    private final Drawable loadingDrawable;

    private Progress transfer;
    /**
     * Set by Picasso's success callback and cleared at every load, so the progress overlay stays
     * hidden until the new image arrives.
     */
    private boolean loaded = false;

    public ImageMessageViewHolder(View view, Drawable emptyDrawable, Drawable loadingDrawable) {
        super(view);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);

        this.emptyDrawable = Preconditions.checkNotNull(emptyDrawable);
        this.loadingDrawable = Preconditions.checkNotNull(loadingDrawable);

        imageView = (ImageView) view.findViewById(R.id.image);

        View progressPanelView = view.findViewById(R.id.progress_container);
        progressContainer = new ImageProgressViewHolder(progressPanelView);
        selector = new UploadCancelHelper(this);
    }

    /**
     * Takes the first non-null of local thumbnail, remote thumbnail, local full image and remote
     * image, with Uri.EMPTY last so a URI is always returned.
     */
    protected Uri getUri(TDataAdapter contentAdapter) {
        TData contentData = contentAdapter.getData();
        return ArrayUtils.requireFirstNonNull(new Uri[]{
                contentData.localThumbnailUrl, contentData.thumbnailUrl,
                contentData.localUrl, contentData.url, Uri.EMPTY});
    }

    @Override
    public void attach(MessageContentListener listener, TDataAdapter contentAdapter) {
        super.attach(listener, contentAdapter);

        TData contentData = contentAdapter.getData();
        Context context = getView().getContext();
        Point viewSize = computeSize(context, contentData);

        Resources res = context.getResources();
        int minWidth = (int) res.getDimension(R.dimen.sf__message_image_min_width);
        int minHeight = (int) res.getDimension(R.dimen.sf__message_image_min_height);
        // Each side is at least its minimum dimension resource and at least the bubble's minimum
        // size, so a small or unknown image still fits the nine-patch; e.g. a computed width of
        // 120 px with a minimum of 160 becomes 160.
        int finalWidth = Math.max(viewSize.x, Math.max(minWidth, emptyDrawable.getMinimumWidth()));
        int finalHeight = Math.max(viewSize.y, Math.max(minHeight, emptyDrawable.getMinimumHeight()));

        // The same size goes to the image and to the row view; loadImage later reads it back from
        // the view's layout params.
        ViewGroup.LayoutParams imageLp = new FrameLayout.LayoutParams(finalWidth, finalHeight);
        imageView.setLayoutParams(imageLp);

        ViewGroup.LayoutParams viewLp = new LinearLayout.LayoutParams(finalWidth, finalHeight);
        view.setLayoutParams(viewLp);

        transfer = null;
        loadImage();
    }

    private void loadImage() {

        loaded = false;
        updateProgress();

        TDataAdapter contentAdapter = getDataAdapter();
        Uri uri = getUri(contentAdapter);
        TData contentData = contentAdapter.getData();
        // Only remote images with an encryption key go through ImageRequestBuilder, which builds a
        // URI that carries the key; other URIs are loaded as they are.
        if (SchemeUtils.isHttpScheme(uri.getScheme()) && (contentData.encryptionKey != null)) {
            ImageRequestBuilder requestBuilder = new ImageRequestBuilder(uri).setKey(contentData.encryptionKey);
            uri = requestBuilder.build();
        }

        // The resolved content type is passed as Picasso's stableKey, which Picasso uses in place
        // of the URI when forming the cache key.
        String contentType = MimeTypes.resolve(getListener().getText());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Resizes to the width and height set in attach.
        SizeTransformation size = new SizeTransformation(lp.width, lp.height);

        Context context = getView().getContext();
        com.squareup.picasso.RequestCreator requestCreator = CoreManager.getInstance().getPicasso().load(uri).tag(context).noFade().placeholder(loadingDrawable)
                .resize(lp.width, lp.height).centerCrop().stableKey(contentType).transform(size);

        // Activated items get a blur transformation on top of the resize.
        if (contentAdapter.isActivated()) {
            int radius = 20;
            int width = 100;
            int height = 100;
            requestCreator.transform(new BlurTransformation(radius, width, height));
        }

        requestCreator.into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                loaded = true;
                updateProgress();
            }

            @Override
            public void onError() {

            }
        });

    }

    @Override
    public void detach() {
        super.detach();
        // Cancelling here keeps a recycled view from receiving an image loaded for its previous
        // item.
        CoreManager.getInstance().getPicasso().cancelRequest(imageView);
    }

    @Override
    public void onMessage(Progress transfer) {
        // Compared by reference, so only a different Progress object triggers a redraw.
        if (this.transfer != transfer) {
            this.transfer = transfer;
            updateProgress();
        }
    }

    public Progress getTransfer() {
        return transfer;
    }

    protected boolean isLoaded() {
        return loaded;
    }

    protected void updateProgress() {
        // Progress is only drawn over a loaded image, never over the placeholder.
        if ((transfer != null) && loaded ){
            progressContainer.setTransfer(transfer);
            progressContainer.show();
        } else {
            progressContainer.hide();
        }
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        loadImage();
    }

    protected void openImage(TDataAdapter contentAdapter) {
        TData contentData = contentAdapter.getData();
        // Only a full image, local or remote, opens the viewer; a row with just thumbnails does
        // nothing on tap.
        Uri uri = (Uri) ArrayUtils.firstNonNull(new Uri[]{contentData.localUrl, contentData.url});
        if (uri != null) {
            Context context = view.getContext();

            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("image", contentData);

            getListener().startActivity(intent, Integer.valueOf(-1));
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (! selector.confirmCancelUpload()) {
                TDataAdapter contentAdapter = getDataAdapter();
                openImage(contentAdapter);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return getListener().onLongClick();
        }
    };

    private static class ImageProgressViewHolder extends ViewWrapper<View> {

        private final TextView percentLabel;
        private final TextView footerLabel;
        private final HoloCircularProgressBar progressBar;

        public ImageProgressViewHolder(View view) {
            super(view);
            progressBar = (HoloCircularProgressBar) view.findViewById(R.id.progress);
            percentLabel = (TextView) view.findViewById(R.id.percent_label);
            footerLabel = (TextView) view.findViewById(R.id.footer_label);
        }

        public void setTransfer(Progress transfer) {
            float v = transfer.getRatioValue();
            progressBar.setProgress(v);

            {
                // Truncated and not capped, e.g. 0.456 reads "45%" and a full transfer reads
                // "100%".
                int percent = (int) (v * 100);
                percentLabel.setText(percent + "%");
            }

            {
                long position = transfer.getPosition();
                long total = transfer.requireTotal();
                String positionText = FileHelper.formatFileSize(position);
                // The footer reads "position / total", with "-" when the total is zero or less.
                String totalText = (total > 0L) ? FileHelper.formatFileSize(total) : "-";
                String text = positionText + " / " + totalText;
                footerLabel.setText(text);
                footerLabel.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Fits the image's aspect ratio inside the max width and height. E.g. with a 300x200 box (max
     * ratio 1.5), a 1000x500 image (ratio 2.0) becomes 300x150, and a 400x800 image (ratio 0.5)
     * becomes 100x200. A missing or zero dimension gives the full box.
     */
    private static Point computeSize(Context context, MediaAttachment data) {
        Resources res = context.getResources();
        int maxWidth = res.getDimensionPixelSize(R.dimen.sf__message_image_max_width);
        int maxHeight = res.getDimensionPixelSize(R.dimen.sf__message_image_max_height);

        double ratio;
        if ((data.width > 0) && (data.height > 0)) {
            ratio = ((double) data.width)/data.height;
        } else {
            ratio = 0;
        }

        final Point viewSize;
        if (ratio != 0) {
            double maxRatio = ((double) maxWidth) / maxHeight;
            if (ratio >= maxRatio) {
                viewSize = new Point(maxWidth, (int) Math.round(maxWidth / ratio));
            } else {
                viewSize = new Point((int) Math.round(ratio * maxHeight), maxHeight);
            }
        } else {
            viewSize = new Point(maxWidth, maxHeight);
        }

        return viewSize;
    }
}
