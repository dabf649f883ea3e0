/*
 * Builds a shortened, bolded excerpt of a text around a search match so that it fits a pixel
 * width. highlight finds the first case-insensitive match and hands off to buildSnippet.
 * buildSnippet picks a slice of text centered on the match and measures it with the configured
 * Paint. It then recurses, changing the slice length by a halving step and then by single
 * characters, until the slice fits.
 */
package com.sellerio.lib.activity.favorites;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.sellerio.sdk.utils.Preconditions;

class SnippetHighlighter {
    /**
     * Configured once with the typeface and size of the target view, so measured widths match what
     * that view will draw.
     */
    private final Paint paint;

    public SnippetHighlighter(Typeface typeface, float textSize) {
        this.paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
    }

    /**
     * Builds a snippet of {@code text} around the first case-insensitive match of searchQuery,
     * with the match in bold, that fits into maxWidth.
     *
     * @param text text to highlight part of
     * @param searchQuery search query
     * @param maxWidth maximum width of the snippet in pixels
     * @return the snippet with the highlighted match, or the unchanged text if there is no match
     */
    public CharSequence highlight(String text, String searchQuery, int maxWidth) {
        Preconditions.checkArgument(maxWidth >= 0);

        int matchOffset = text.toLowerCase().indexOf(searchQuery.toLowerCase());
        if (matchOffset >= 0) {
            int searchQueryLength = searchQuery.length();
            int textLength = text.length();
            // The search starts from the whole text, with the step equal to the text length; e.g.
            // 100 chars tries a slice of 100 first, then 50 or 150, and so on.
            int initialSliceLength = textLength;
            return buildSnippet(text, maxWidth, matchOffset, searchQueryLength, initialSliceLength, initialSliceLength);
        }
        return text;
    }

    private SpannableString buildSnippet(String text, int maxWidth, int matchOffset,
                                         int matchLength, int sliceLength, int searchDistance)
    {
        // Centers the slice on the middle of the match; e.g. offset 40, match 6, slice 20 gives
        // start 40+3-10=33 and end 53.
        int sliceStart = matchOffset + matchLength / 2 - sliceLength / 2;
        int sliceEnd = sliceStart + sliceLength;
        int textLength = text.length();
        // A window past the start is shifted right rather than shortened; e.g. start -5, end 15
        // becomes 0..20, capped at the text length.
        if (sliceStart < 0) {
            sliceEnd = Math.min(sliceEnd - sliceStart, textLength);
            sliceStart = 0;
        }
        // Likewise a window past the end is shifted left, never below index 0.
        if (sliceEnd > textLength) {
            sliceStart = Math.max(sliceStart - (sliceEnd - textLength), 0);
            sliceEnd = textLength;
        }
        String slice = text.substring(sliceStart, sliceEnd);

        boolean ellipsisBefore = sliceStart > 0;
        if (ellipsisBefore) {
            slice = '\u2026' + slice;
        }
        boolean ellipsisAfter = sliceEnd < textLength;
        if (ellipsisAfter) {
            slice = slice + '\u2026';
        }

        // Maps the match into slice coordinates, counting the leading ellipsis; e.g. offset 40,
        // start 33 with ellipsis gives 8.
        int spanStart = matchOffset + (ellipsisBefore ? 1 : 0) - sliceStart;
        // Clamped so a slice that cuts into the match still gets a valid span range.
        int safeSpanStart = Math.max(spanStart, 0);
        int safeSpanEnd = Math.min(spanStart + matchLength, slice.length());
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        SpannableString spannableString = new SpannableString(slice);
        spannableString.setSpan(boldSpan, safeSpanStart, safeSpanEnd, 0);

        float sliceWidth = paint.measureText(slice);
        // While the halved step is nonzero, the length moves up if the slice fits and down if not;
        // once the step reaches 0 the length drops by one until it fits.
        int searchDistanceDiv2 = searchDistance / 2;
        if (searchDistanceDiv2 == 0) {
            boolean breakCondition = sliceWidth < maxWidth;
            if (breakCondition) {
                return spannableString;
            } else {
                // A zero-length slice that still does not fit ends the search with an empty
                // result.
                return sliceLength > 0 ? buildSnippet(text,
                        maxWidth, matchOffset, matchLength, sliceLength - 1, searchDistance) : new SpannableString("");
            }
        }
        return buildSnippet(text,
                maxWidth, matchOffset, matchLength, sliceLength + (sliceWidth < maxWidth ? searchDistanceDiv2 : -searchDistanceDiv2), searchDistanceDiv2);
    }
}
