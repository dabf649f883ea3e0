/*
 * Text view that shows message text plain when the query is null, or, with a non-null query, as a
 * highlighted snippet fitted to its measured width.
 */
package com.sellerio.lib.activity.favorites;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class MessageTextView extends android.support.text.emoji.widget.EmojiAppCompatTextView {

    private String text = "";
    private String query;
    private SnippetHighlighter formatter;
    /**
     * Last positive measured width in pixels; 0 until the first measure.
     */
    private int width;

    public MessageTextView(Context context) {
        super(context);
    }

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlightedText(String text, String query) {
        this.text = text;
        this.query = query;
        updateText();
    }

    private void updateText() {
        if (query != null) {
            // With a query but no width yet, nothing is set; onMeasure calls back here once a
            // width is known.
            if (width > 0) {
                // The highlighter is built once from the typeface and text size at that moment,
                // then reused.
                if (formatter == null) {
                    Typeface typeface = getTypeface();
                    float textSize = getTextSize();
                    formatter = new SnippetHighlighter(typeface, textSize);
                }
                super.setText(formatter.highlight(text, query, width));
            }
        } else {
            super.setText(text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only a positive, changed width re-highlights, so repeated measures at one width cost
        // nothing extra.
        if (newWidth > 0 && this.width != newWidth) {
            this.width = newWidth;
            if (query != null) {
                updateText();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
