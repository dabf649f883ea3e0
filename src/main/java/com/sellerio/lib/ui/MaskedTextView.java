package com.sellerio.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.sellerio.lib.util.MathUtils;

/**
 * A TextView that can display a rectangle in place of each run of non-whitespace characters, instead of the text itself.
 */
public class MaskedTextView extends android.support.text.emoji.widget.EmojiAppCompatTextView {
  /**
   * Whether the text is drawn as rectangles.
   */
  private boolean masked = false;

  /**
   * {@link android.graphics.Path} used when computing where to draw {@link #maskBounds}.
   */
  private final Path maskPath = new Path();

  /**
   * {@link android.graphics.RectF} holding the bounds of the rectangle being drawn.
   */
  private final RectF maskBounds = new RectF();

  public MaskedTextView(Context context) {
    super(context);
  }

  public MaskedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaskedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Sets whether or not text should be displayed as rectangles instead of the text.
   *
   * @param masked If the text should be displayed as rectangles.
   */
  public void setMaskText(boolean masked) {
    if (this.masked != masked) {
      this.masked = masked;

      final TextPaint textPaint = getPaint();
      textPaint.setColor(getCurrentTextColor());
      // setColor also resets alpha, so alpha must come after it: 200 dims the rectangles, 255
      // restores full opacity.
      textPaint.setAlpha(masked ? 200 : 255);
      invalidate();
    }
  }

  /**
   * Overriding to conditionally display a rectangle for each run of non-whitespace characters instead of the text itself.
   *
   * @param canvas Canvas to display to.
   */
  @Override
  public void draw(Canvas canvas) {
    // Masked mode draws only the rectangles; super.draw is skipped entirely.
    if (!masked) {
      super.draw(canvas);
      return;
    }

    final TextPaint textPaint = getPaint();

    final Layout layout = getLayout();
    final float textSize = getTextSize();
    final CharSequence text = getText();
    final int lineCount = layout.getLineCount();

    for (int i = 0; i < lineCount; i++) {
      final int lineStart = layout.getLineStart(i);
      final int lineEnd = layout.getLineEnd(i);

      int startOffset = -1;
      // j runs one past the last index so that a word ending the line is closed at eol.
      for (int j = lineStart; j < lineEnd + 1; j++) {
        boolean eol = (j == lineEnd);
        // Only space and '\n' split words; tabs and other whitespace are masked with their
        // neighbors.
        boolean whitespace = !eol && isWhitespace(text.charAt(j));

        if (eol || whitespace) {
          if (startOffset >= 0) {
            layout.getSelectionPath(startOffset, j, maskPath);
            maskPath.computeBounds(maskBounds, false);

            // Height shrinks to 80% of the text size: size 40 gives 32px, so a 50px line is inset
            // 9px on each side.
            final int minInset = Math.round(textSize * 0.80f);
            final int heightInset = Math.round((maskBounds.height() - minInset) / 2.0f);
            // Each side is inset by 0 for words no wider than textSize and by at most textSize/6;
            // size 36 at width 100 gives clamp(64,0,6) = 6.
            final int widthInset = MathUtils.clamp((int) (maskBounds.width() - textSize), 0, (int) textSize / 6);
            maskBounds.inset(widthInset, heightInset);
            canvas.drawRect(maskBounds, textPaint);

            startOffset = -1;
          }
        } else if (startOffset < 0) {
          startOffset = j;
        }
      }
    }
  }

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\n';
  }
}
