/*
 * Controls the list's empty-state panel: its message text, a lazily inflated start-chatting bubble
 * and the bubble's theme tint. setBubbleVisible and every layout change of the panel run
 * updateBubble, which inflates the bubble the first time it is wanted and afterwards shows or
 * hides it through its background alpha. The tint is applied once both a theme and the bubble
 * exist, whichever comes last.
 */
package com.sellerio.lib.activity.favorites;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.ui.ViewWrapper;

public class EmptyStateView extends ViewWrapper<ViewGroup> {
    private ImageView bubbleImage;
    private boolean bubbleVisible = false;
    private final TextView emptyLabel;
    private ThemeColorizer theme;

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v,
                                   int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateBubble();
        }
    };

    public EmptyStateView(ViewGroup view) {
        super(view);

        this.emptyLabel = (TextView) view.findViewById(R.id.empty_label);
        view.addOnLayoutChangeListener(layoutListener);
    }

    public void setEmptyText(int text) {
        emptyLabel.setText(text);
    }

    public void setTheme(ThemeColorizer theme) {
        this.theme = checkNotNull(theme);
        applyTint();
    }

    public void setBubbleVisible(boolean visible) {
        // Repeated calls with the same value do nothing.
        if (bubbleVisible != visible) {
            bubbleVisible = visible;
            updateBubble();
        }
    }

    private void updateBubble() {
        // The bubble layout is added to the panel only once; later calls reuse the ImageView found
        // here.
        if (bubbleVisible && bubbleImage == null) {
            final LayoutInflater inflater = LayoutInflater.from(view.getContext());
            inflater.inflate(R.layout.sf__start_chatting_bubble, view);

            bubbleImage = (ImageView) view.findViewById(R.id.start_chatting_image);
            bubbleImage = checkNotNull(bubbleImage);
        }
        if (bubbleImage != null) {
            // Shown only when wanted and its top lies below the label's bottom. Example: label
            // bottom 300 and bubble top 280 overlap, so alpha 0 hides the background; a top of 320
            // gives alpha 255.
            final boolean isVisible = bubbleVisible && (bubbleImage.getTop() > emptyLabel.getBottom());
            Drawable bckg = bubbleImage.getBackground();
            bckg.setAlpha(isVisible ? 255 : 0);
            if (isVisible) {
                applyTint();
            }
        }
    }

    private void applyTint() {
        if (bubbleImage != null && theme != null) {
            int tint = theme.getSecondaryColor();
            Drawable bckg = bubbleImage.getBackground();
            bckg.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
    }
}
