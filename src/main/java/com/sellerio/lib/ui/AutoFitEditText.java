package com.sellerio.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.sellerio.lib.R;

/**
 * Shrinks its text in 4px steps until the text fits the available width, never going below
 * minTextSize.
 */
public class AutoFitEditText extends AppCompatEditText {
  private OnResizeListener resizeListener;

  private boolean needsLayout = false;

  /**
   * Resizing behavior. fitting EditText to parent
   */
  private boolean fitToParentWidth = false;

  /**
   * The maximum text size.
   */
  private float maxTextSize;

  /**
   * The minimum text size.
   */
  private float minTextSize;

  public AutoFitEditText(Context context) {
    this(context, null);
  }

  public AutoFitEditText(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // The size set at construction, from XML or the theme, becomes the starting maximum.
    maxTextSize = getTextSize();

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sf__AutoFitEditText, defStyle, 0);
      try {
        // Falls back to 20px when the attribute is missing; without attrs, minTextSize stays 0.
        minTextSize = a.getDimensionPixelSize(R.styleable.sf__AutoFitEditText_sf__minTextSize, 20);
        fitToParentWidth = a.getBoolean(R.styleable.sf__AutoFitEditText_sf__fitToParentWidth, false);
      } finally {
        a.recycle();
      }
    }
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
    // Only a flag is set here; the resize itself happens on the next onLayout.
    needsLayout = true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (w != oldw || h != oldh) {
      needsLayout = true;
    }
  }

  public void setOnResizeListener(OnResizeListener resizeListener) {
    this.resizeListener = resizeListener;
  }

  /**
   * Set the maximum text size to the given value.
   */
  public void setMaxTextSize(float maxTextSize) {
    this.maxTextSize = maxTextSize;
    requestLayout();
  }

  /**
   * Return the upper limit on text size.
   *
   * @return The current maximum text size.
   */
  public float getMaxTextSize() {
    return this.maxTextSize;
  }

  /**
   * Set the minimum text size to the given value.
   */
  public void setMinTextSize(float minTextSize) {
    this.minTextSize = minTextSize;
    requestLayout();
  }

  /**
   * Return the lower limit on text size.
   *
   * @return The current minimum text size.
   */
  public float getMinTextSize() {
    return this.minTextSize;
  }

  public boolean isFitToParentWidth() {
    return this.fitToParentWidth;
  }

  public void setFitToParentWidth(boolean fitToParentWidth) {
    this.fitToParentWidth = fitToParentWidth;
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed || needsLayout) {
      View parent = null;
      ViewParent p = getParent();

      if (p instanceof View) {
        parent = (View) p;
      }

      final int childWidth;
      // With fitToParentWidth, the parent's inner width is used instead of this view's own bounds.
      if (parent == null || !isFitToParentWidth()) {
        childWidth = right - left;
      } else {
        childWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      }
      final int childHeight = bottom - top;

      // Compound padding, drawables included, is subtracted so that only the text area counts.
      resizeText(childWidth - getCompoundPaddingLeft() - getCompoundPaddingRight(),
          childHeight - getCompoundPaddingBottom() - getCompoundPaddingTop());
    }

    super.onLayout(changed, left, top, right, bottom);
  }

  /**
   * Shrink the text size until the text fits the given width, but not below the minimum text size.
   */
  private void resizeText(int maxWidth, int maxHeight) {
    String text = getText().toString();

    if (TextUtils.isEmpty(text) || maxHeight <= 0 || maxWidth <= 0 || maxTextSize == 0) {
      // Do not resize if the view does not have dimensions or there is no
      // text or if maxTextSize is zero.
      return;
    }

    // Measure the transformed text, such as password dots, because that is what gets drawn.
    if (getTransformationMethod() != null) {
      text = getTransformationMethod().getTransformation(text, this).toString();
    }

    final float originalTextSize = getTextSize();

    // Start at max and compute down.
    float targetTextSize = maxTextSize;
    RectF textBounds = new RectF();
    measureTextInto(text, targetTextSize, textBounds);
    // Only width is tested. Max 48 and min 20 step 48, 44, ..., 24, 20; max 30 steps 30, 26, 22,
    // 20.
    while (textBounds.right > maxWidth && targetTextSize > minTextSize) {
      targetTextSize = Math.max(targetTextSize - 4.0f, minTextSize);
      measureTextInto(text, targetTextSize, textBounds);
    }

    if (originalTextSize != targetTextSize) {
      setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
      // Posted rather than called inline, so the new size gets another layout pass after this
      // onLayout returns.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          requestLayout();
        }
      }, 0);

      if (resizeListener != null) {
        resizeListener.onResize(this);
      }
    }

    // The early return above leaves needsLayout set, so the next layout tries again.
    needsLayout = false;
  }

  private void measureTextInto(String text, float textSize, RectF out) {
    // Measuring changes the view's own paint size; setTextSize above applies the final size when
    // it differs.
    TextPaint paint = getPaint();
    paint.setTextSize(textSize);
    out.right = paint.measureText(text);
    out.bottom = paint.getFontSpacing();
  }

  public interface OnResizeListener {
    void onResize(TextView v);
  }
}
