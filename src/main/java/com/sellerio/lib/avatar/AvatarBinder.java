/*
 * Shows an avatar source in a plain ImageView by turning the source into an AvatarLoader and
 * copying the loader's current drawable into the view. setSource swaps loaders: it detaches the
 * old one before the new one gets the callback and is attached. The callback then pushes each
 * later change from the loader back into the view.
 */
package com.sellerio.lib.avatar;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.utils.Preconditions;

public class AvatarBinder {

    private final ImageView imageView;
    /**
     * Null when no source is set; the view then shows no drawable.
     */
    private AvatarLoader loader;

    public AvatarBinder(ImageView imageView) {
        this.imageView = Preconditions.checkNotNull(imageView);
    }

    private final AvatarLoader.Callback loaderCallback = new AvatarLoader.Callback() {
        @Override
        public void onAvatarChanged() {
            updateDrawable();
        }
    };

    public void setSource(AvatarSource source) {
        AvatarLoader newLoader = null;
        if(source != null) {
            newLoader = createLoader(source);
        }

        // Loaders compare by identity, so a freshly created loader never matches the current one;
        // only two null loaders count as equal and leave the state alone.
        if(!ObjectUtils.equals(this.loader, newLoader)) {
            if(this.loader != null) {
                loader.onDetach();
            }

            this.loader = newLoader;
            if(this.loader != null) {
                // The callback goes in before onAttach, so a change signalled while attaching
                // already reaches the view.
                this.loader.setCallback(loaderCallback);
                loader.onAttach();
            }
        }

        updateDrawable();
    }

    private void updateDrawable() {
        Drawable drawable = null;
        if(loader != null) {
            drawable = loader.getDrawable();
        }

        imageView.setImageDrawable(drawable);
    }

    private static AvatarLoader createLoader(AvatarSource source) {

        AvatarLoader loader;
        // The image wins, and the text fallback is used only when the source has no image.
        Avatar avatar = source.getImage();
        if(avatar == null) {
            avatar = source.getFallbackText();
        }

        if(avatar instanceof AvatarModel) {
            AvatarModel model = (AvatarModel)avatar;
            loader = new ColorAvatarIcon(model);
        }
        else if(avatar instanceof UriAvatar) {
            UriAvatar uriAvatar = (UriAvatar)avatar;
            AvatarModel model = source.getFallbackText();
            loader = new ImageAvatarLoader(uriAvatar, model);
        }
        else {
            // Also reached when both the image and the fallback text are null.
            throw new UnsupportedOperationException();
        }


        return loader;
    }
}
