/*
 * Supplies an avatar image, a text fallback and an optional online state.
 */
package com.sellerio.lib.avatar;

public interface AvatarSource {

    Avatar getImage();

    AvatarModel getFallbackText();

    Boolean getOnline();
}
