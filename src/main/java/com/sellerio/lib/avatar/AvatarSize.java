/*
 * Size classes passed with each bind down to the created drawables.
 */
package com.sellerio.lib.avatar;

public enum AvatarSize {
    BASE,
    LARGE,
    ICON;
}
