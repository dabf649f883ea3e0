/*
 * Text span that applies a given typeface both when text is measured and when it is drawn, so
 * measured width matches what is drawn.
 */
package com.sellerio.lib.androidex;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public StyledTypefaceSpan(String name, Typeface typeface) {
        super(name);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface prior = paint.getTypeface();
        int priorStyle = (prior == null) ? 0 : prior.getStyle();
        // Style bits the prior typeface had but the new one lacks are synthesized: prior
        // BOLD_ITALIC (3) with a NORMAL typeface (0) gives missing 3, setting fake bold and a
        // -0.25 skew.
        int missing = priorStyle & ~typeface.getStyle();

        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
