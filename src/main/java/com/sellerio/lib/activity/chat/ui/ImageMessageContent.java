/*
 * Pool entry for image message views that share one bubble-shaped nine-patch across every holder
 * it creates. The constructor picks the outgoing or incoming bubble and builds a BubbleFactory
 * from that bubble, a placeholder bitmap and a content tint. Each created view is masked by the
 * bubble and gets its own loading drawable from the factory. setColors tints the single shared
 * bubble instance.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout;
import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;

public class ImageMessageContent extends ContentViewHolderPool {

    private final NinePatchDrawable bubble;
    private final BubbleFactory bubbleFactory;

    public ImageMessageContent(Context context, String tag, boolean outgoing) {
        super(
                context, tag, outgoing, R.layout.sf__message_content_image
        );

        // Both directions use the same image layout; only the bubble drawable differs.
        int resId = outgoing ? R.drawable.sf__msg_bubble_out
                : R.drawable.sf__msg_bubble_in;

        // Drawables and colors come from the application context held by CoreManager, not from the
        // context passed in.
        CoreManager core = CoreManager.getInstance();
        Context applicationContext = core.getContext();
        bubble = (NinePatchDrawable) AndroidCompat.getDrawableCompat(applicationContext, resId);
        final int color = AndroidCompat.getColorCompat(applicationContext, R.color.sf__message_content);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are set and must not rely on them.
        int placeHolderResId = getPlaceholderRes();
        Bitmap bitmap = BitmapFactory.decodeResource(applicationContext.getResources(), placeHolderResId);
        bubbleFactory = new BubbleFactory(bubble, bitmap, color);
    }

    @Override
    public boolean isOutgoing() {
        return super.isOutgoing();
    }

    @Override
    protected MessageContentViewHolder createViewHolder(final View view) {
        return createImageViewHolder(view);
    }

    @Override
    public String getName() {
        return super.getName();
    }

    public void setColors(ThemeColorizer theme) {
        // Outgoing bubbles take the secondary theme color and incoming ones the primary.
        int color = isOutgoing() ? theme.getSecondaryColor() : theme.getPrimaryColor();
        bubble.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    protected int getPlaceholderRes() {
        return R.drawable.sf__ic_camera_alt_white_48dp;
    }

    /**
     * The view must be a MaskableFrameLayout, or the cast fails.
     */
    protected final ImageMessageViewHolder createImageViewHolder(final View view) {
        MaskableFrameLayout mask = (MaskableFrameLayout) view;
        mask.setMask(bubble);
        // Each holder gets a fresh loading drawable, while the shared bubble itself is passed as
        // the empty drawable.
        Drawable loadingDrawable = bubbleFactory.createDrawable();
        return createImageViewHolder(view, bubble, loadingDrawable);
    }

    protected ImageMessageViewHolder createImageViewHolder(
            final View view,
            Drawable emptyDrawable, Drawable loadingDrawable) {
        return new ImageMessageViewHolder(view, emptyDrawable, loadingDrawable);
    }

    /**
     * Holds what every loading drawable needs, so each holder can get its own
     * NinePatchThumbnailDrawable.
     */
    private static class BubbleFactory {

        private final NinePatchDrawable bubble;
        private final Bitmap bitmap;
        private final int tint;

        public BubbleFactory(NinePatchDrawable bubble, Bitmap bitmap, int tint) {
            this.bubble = Preconditions.checkNotNull(bubble);
            this.bitmap = bitmap;
            this.tint = tint;
        }

        public Drawable createDrawable()
        {
            return new NinePatchThumbnailDrawable(bubble, bitmap, tint);
        }

    }

}
