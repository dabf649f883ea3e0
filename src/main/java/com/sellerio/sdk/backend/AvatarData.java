/*
 * Avatar fields: an image URL, a boxed color that can be null, and text.
 */
package com.sellerio.sdk.backend;

public interface AvatarData {

    String getImageUrl();

    Integer getColor();

    String getText();
}
