/*
 * Normalises a raw avatar payload into text, image URL and color, storing null for each value that
 * is absent or unusable, so callers test for null rather than for empty strings.
 */
package com.sellerio.sdk.backend.websocket;

import android.text.TextUtils;
import android.util.Patterns;

import com.sellerio.sdk.backend.AvatarData;
import com.sellerio.sdk.backend.websocket.payload.Avatar;
import com.sellerio.sdk.utils.ColorUtils;

public class AvatarDataImpl implements AvatarData {
    private final String text;
    private final String imageUrl;
    private final Integer color;

    public AvatarDataImpl(Avatar avatar) {
        this.text = !TextUtils.isEmpty(avatar.text) ? avatar.text : null;
        // A link that does not match the platform web-URL pattern is dropped to null rather than
        // kept.
        this.imageUrl = avatar.link != null && Patterns.WEB_URL.matcher(avatar.link).matches() ?
                avatar.link : null;
        // An empty or null color string gives a null color; otherwise the hex string is parsed
        // once here.
        this.color = !TextUtils.isEmpty(avatar.color) ?
                Integer.valueOf(ColorUtils.fromHexString(avatar.color)) : null;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public Integer getColor() {
        return this.color;
    }

    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }
}
