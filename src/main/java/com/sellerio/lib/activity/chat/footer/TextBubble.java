package com.sellerio.lib.activity.chat.footer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A footer line of text on a coloured bubble (e.g. why the chat can't be used now).
 */
public class TextBubble extends FooterItem {
    private final TextView textView;

    private TextBubble(TextView textView) {
        super(textView);
        this.textView = textView;
    }

    public static TextBubble create(Context context) {
        TextView textView = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        // The bubble takes the screen's primary colour, on which white reads.
        textView.setTextColor(Color.WHITE);
        return new TextBubble(textView);
    }

    public void setBubbleColor(int color) {
        textView.setBackgroundColor(color);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void show() {
        setShown(true);
    }

    public void hide() {
        setShown(false);
    }
}
