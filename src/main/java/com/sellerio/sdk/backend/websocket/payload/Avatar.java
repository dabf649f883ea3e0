/*
 * Avatar text, image link and color as exchanged with the backend.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.backend.AvatarDataOut;
import com.sellerio.sdk.utils.ColorUtils;

public class Avatar {

    @SerializedName("text")
    public String text;

    @SerializedName("link")
    public String link;

    @SerializedName("color")
    public String color;

    public Avatar() {
    }

    /**
     * Copies only the parts the source marks as set. A set but null part becomes an empty string,
     * while an unset part stays null and Gson omits it. For example, a color set to null gives "",
     * and an unset color sends nothing.
     */
    public Avatar(AvatarDataOut source) {
        if (source.isTextSet()) {
            String text = source.getText();
            this.text = (text != null) ? text : "";
        }
        if (source.isImageUrlSet()) {
            String link = source.getImageUrl();
            this.link = (link != null) ? link : "";
        }
        if (source.isColorSet()) {
            Integer color = source.getColor();
            this.color = (color != null) ? ColorUtils.toHexString(color) : "";
        }
    }
}
