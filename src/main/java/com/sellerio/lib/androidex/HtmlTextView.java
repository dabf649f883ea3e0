/*
 * A TextView that renders HTML and routes link taps through an optional LinkClickListener.
 * setHtmlText turns newlines into <br> and parses the result. It then swaps each URLSpan for an
 * inner LinkSpan. A LinkSpan asks the listener first and otherwise falls back to URLSpan's default
 * click. It reads underlineLinks each time it draws. The last HTML string is kept in a field so
 * that HtmlSavedState can carry it and restore re-renders it.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sellerio.lib.R;

public class HtmlTextView extends TextView
{
    private LinkClickListener linkClickListener;

    /**
     * LinkSpan reads this field at draw time. That is why the constructor may render the attribute
     * text before reading sf__underlineLinks.
     */
    private boolean underlineLinks = true;

    /**
     * This is the string after newline conversion, and it stays null until setHtmlText runs.
     */
    private String html;

    public HtmlTextView(Context context) {
        this(context, null);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sf__HtmlTextView, defStyleAttr, 0);
            try {
                String text = a.getString(R.styleable.sf__HtmlTextView_sf__htmlText);
                if (text != null) {
                    setHtmlText(text);
                }
                underlineLinks = a.getBoolean(R.styleable.sf__HtmlTextView_sf__underlineLinks, true);
            } finally {
                a.recycle();
            }
        }

        // Without a LinkMovementMethod, taps never reach the spans' onClick, so links would not
        // respond.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setLinkClickListener(LinkClickListener clickListener) {
        this.linkClickListener = clickListener;
    }

    /**
     * Nothing is redrawn here. The new value applies the next time the link spans are drawn.
     */
    public void setUnderlineLinks(boolean underline) {
        this.underlineLinks = underline;
    }

    public void setHtmlText(String text) {
        // Html.fromHtml treats a raw newline as whitespace, so "a\nb" becomes "a<br>b" to keep the
        // line break. The text must not be null.
        html = text.replace("\n", "<br>");

        Spanned spanned = Html.fromHtml(html);

        SpannableStringBuilder ssb  = new SpannableStringBuilder(spanned);

        // getSpans returns an array copy, so adding and removing spans inside the loop does not
        // disturb the iteration.
        URLSpan spans[] = ssb.getSpans(0, spanned.length(), URLSpan.class);

        // replace the plain URL spans with ones that report clicks to the listener
        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);

            LinkSpan clickableSpan = new LinkSpan(span.getURL());

            // The replacement covers the same range with the same flags before the original is
            // removed. Links keep their exact extent.
            ssb.setSpan(clickableSpan, start, end, flags);
            ssb.removeSpan(span);
        }

        setText(ssb);
    }

    public interface LinkClickListener {
        boolean onLinkClick(HtmlTextView view, URLSpan spam);
    }

    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // html may be null here if no HTML was ever set. onRestoreInstanceState skips re-rendering
        // in that case.
        HtmlSavedState ss = new HtmlSavedState(parcelable, html);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type, including the plain superclass state, goes straight to the
        // superclass unchanged.
        if (!(state instanceof HtmlSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        HtmlSavedState ss = (HtmlSavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restoring re-runs setHtmlText, so links are wrapped in LinkSpan again with the current
        // listener.
        if (ss.html != null) {
            setHtmlText(ss.html);
        }
    }

    private class LinkSpan extends URLSpan
    {
        public LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            if (linkClickListener != null) {
                // A listener that returns true consumes the tap. A false return, or no listener,
                // falls through to URLSpan.onClick, which opens the URL.
                if (linkClickListener.onLinkClick(HtmlTextView.this, this)) {
                    return;
                }
            }
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(underlineLinks);
        }
    }

    /**
     * The saved state carries the HTML string after the superclass fields. writeToParcel and the
     * Parcel constructor must keep that same order.
     */
    private static class HtmlSavedState extends BaseSavedState {
        public final String html;

        public HtmlSavedState(Parcelable source, String html) {
            super(source);

            this.html = html;
        }

        private HtmlSavedState(Parcel in) {
            super(in);

            html = in.readString();
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<HtmlSavedState> CREATOR = new Parcelable.Creator<HtmlSavedState>() {
            @Override
            public HtmlSavedState createFromParcel(Parcel source) {
                return new HtmlSavedState(source);
            }

            @Override
            public HtmlSavedState[] newArray(int size) {
                return new HtmlSavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(html);
        }
    }
}
