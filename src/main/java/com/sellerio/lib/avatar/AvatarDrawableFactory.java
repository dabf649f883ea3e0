/*
 * Hands out avatar drawables from two per-type pools and takes them back, so drawables are reused
 * instead of being rebuilt for each bind. create picks a text or image drawable from the source.
 * recycle detaches a drawable and returns it to the pool of its type. Both are synchronized
 * because they share the two stacks.
 */
package com.sellerio.lib.avatar;

import android.content.Context;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Stack;

public class AvatarDrawableFactory {

    private final Context context;
    private final Stack<InitialsAvatarDrawable> textPool = new Stack<InitialsAvatarDrawable>();
    private final Stack<AvatarImageDrawable> imagePool = new Stack<>();

    public AvatarDrawableFactory(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public synchronized AvatarDrawable create(AvatarSource source, AvatarSize size) {
        AvatarDrawable drawable;
        // The image is checked first. A null image falls back to initials from the fallback text,
        // a URI image also gets the fallback model, and a text model is drawn as initials.
        Avatar avatar = source.getImage();
        if(avatar == null) {
            AvatarModel textMode = source.getFallbackText();
            drawable = obtainText(textMode, size);
        }
        else if(avatar instanceof UriAvatar) {
            UriAvatar uriAvatar = (UriAvatar)avatar;
            AvatarModel fallbackModel = source.getFallbackText();
            drawable = obtainImage(uriAvatar, fallbackModel, size);
        }
        else if(avatar instanceof AvatarModel) {
            AvatarModel model = (AvatarModel) avatar;
            drawable = obtainText(model, size);
        }
        else {
            throw new IllegalArgumentException("unknown avatar type");
        }

        return drawable;
    }

    public synchronized void recycle(AvatarDrawable drawable) {
        // Detach runs first, so recycling a drawable that is not attached fails the state check,
        // and a drawable cannot enter a pool twice.
        drawable.detach();
        if(drawable instanceof InitialsAvatarDrawable) {
            this.textPool.add((InitialsAvatarDrawable) drawable);
        }
        else if(drawable instanceof AvatarImageDrawable) {
            this.imagePool.add( (AvatarImageDrawable) drawable);
        }
        else {
            throw new IllegalArgumentException("unknown avatar drawable");
        }
    }

    private InitialsAvatarDrawable obtainText(AvatarModel model, AvatarSize size) {
        InitialsAvatarDrawable drawable;
        // Reuses the most recently recycled drawable, if any, which attach then rebinds to the new
        // model.
        if(!textPool.empty()) {
            drawable = textPool.pop();
        }
        else {
            drawable = new InitialsAvatarDrawable(context);
        }

        drawable.attach(model, size);
        return drawable;
    }

    private AvatarImageDrawable obtainImage(UriAvatar avatar, AvatarModel fallbackModel, AvatarSize size) {
        AvatarImageDrawable drawable;
        if(!imagePool.empty()) {
            drawable = imagePool.pop();
        }
        else {
            drawable = new AvatarImageDrawable(context);
        }

        // Rebinding goes through loadAvatar rather than attach, and the fallback model is handed
        // over together with the URI.
        drawable.loadAvatar(avatar, fallbackModel, size);
        return drawable;
    }

}
