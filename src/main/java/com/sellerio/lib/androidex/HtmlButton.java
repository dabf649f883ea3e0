/*
 * A Button whose label is given as HTML, either through the sf__htmlText layout attribute read in
 * the constructor or later through setHtmlText. Both paths render the text with Html.fromHtml.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.Button;

import com.sellerio.lib.R;

public class HtmlButton extends Button
{
    public HtmlButton(Context context) {
        this(context, null);
    }

    public HtmlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtmlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sf__HtmlTextView, defStyleAttr, 0);
            try {
                String text = a.getString(R.styleable.sf__HtmlTextView_sf__htmlText);
                if (text != null) {
                    setHtmlText(text);
                }
            } finally {
                // Recycling sits in finally, so the TypedArray goes back even if reading the
                // attribute or rendering the HTML throws.
                a.recycle();
            }
        }
    }

    public void setHtmlText(String text) {
        setText(Html.fromHtml(text));
    }
}
