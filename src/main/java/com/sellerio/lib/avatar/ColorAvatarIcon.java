/*
 * Avatar icon drawn as a solid color, taken from an AvatarModel at half its alpha, created lazily
 * and cached. Equality and hash code use only the color, so icons whose models differ only in name
 * are equal.
 */
package com.sellerio.lib.avatar;

import android.graphics.drawable.Drawable;

import com.sellerio.lib.ui.SolidColorDrawable;
import com.sellerio.sdk.utils.ColorUtils;

public class ColorAvatarIcon extends AvatarLoader<AvatarModel> {
    private Drawable drawable;

    public ColorAvatarIcon(AvatarModel baseAvatar) {
        super(baseAvatar);
    }

    @Override
    public Drawable getDrawable() {
        // Built on the first call and returned unchanged afterwards.
        if (drawable == null) {
            int color = ColorUtils.withAlpha(getAvatar().color, 0.5f);
            drawable = new SolidColorDrawable(color);
        }
        return drawable;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual;
        if (obj instanceof ColorAvatarIcon) {
            final AvatarModel otherBaseAvatar = ((ColorAvatarIcon) obj).getAvatar();
            isEqual = getAvatar().color == otherBaseAvatar.color;
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return getAvatar().color;
    }
}
