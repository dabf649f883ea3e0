/*
 * Loads a blurred, dimmed bitmap for a URI avatar and shows a color-initials placeholder until the
 * bitmap arrives. Attaching starts a load only when no bitmap is cached and none is running.
 * Detaching cancels a running load but keeps any loaded bitmap, so reattaching reuses it.
 */
package com.sellerio.lib.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.image.transform.BlurTransformation;

public class ImageAvatarLoader extends AvatarLoader<UriAvatar> {

    private AvatarImageLoader loader;
    private ColorAvatarIcon placeholder;
    private BitmapDrawable bitmapDrawable;
    private final AvatarImageLoader.LoadListener loadCallback = new AvatarImageLoader.LoadListener() {
        @Override
        void onBitmapLoaded(final Bitmap bitmap) {

            Resources resources = CoreManager
                    .getInstance()
                    .getContext()
                    .getResources();
            // The filter set below scales each channel by 0xAA/0xFF and adds 0x33, so 255 becomes
            // 221 and 0 becomes 51, flattening contrast.
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // dims the loaded image
            drawable.setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0x00333333));
            ImageAvatarLoader.this.bitmapDrawable = drawable;
            // Tells the binder to call getDrawable again, which now returns this bitmap instead of
            // the placeholder.
            notifyChanged();


        }
    };

    public ImageAvatarLoader(UriAvatar avatar, AvatarModel model) {
        super(avatar);
        this.placeholder = new ColorAvatarIcon(model);
    }

    @Override
    public void onDetach() {
        if(this.loader != null) {
            this.loader.cancel();
            // Cleared so the next onAttach can start a fresh load.
            this.loader = null;
        }
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // Skips loading when a bitmap is already cached or a load is still running.
        if(bitmapDrawable == null && loader == null) {
            UriAvatar avatar = getAvatar();
            loader = new AvatarImageLoader(avatar.uri);

            loader.addTransformation(new BlurTransformation(10, 100, 100));

            loader.setListener(loadCallback);
            loader.load();
        }
    }

    @Override
    public Drawable getDrawable() {
        if(bitmapDrawable != null) {
            return bitmapDrawable;
        }

        return placeholder.getDrawable();
    }

}
