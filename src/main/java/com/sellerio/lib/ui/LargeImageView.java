/*
 * Before each draw, compares the displayed bitmap's size with the largest bitmap the canvas can
 * take and, when either side is bigger, moves the view onto a software layer. Nothing here
 * switches it back to another layer type.
 */
package com.sellerio.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Switches to a software layer when the bitmap is larger than the canvas can draw.
 */
public class LargeImageView extends ImageView {

  public LargeImageView(Context context) {
    super(context);
  }

  public LargeImageView(Context context, AttributeSet attrs) {
    // Passes 0 as the default style attribute itself instead of delegating to the three-argument
    // constructor.
    super(context, attrs, 0);
  }

  public LargeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void draw(Canvas canvas) {
    Drawable drawable = getDrawable();
    // Only BitmapDrawable content is checked; any other drawable is drawn with no layer change.
    if (drawable instanceof BitmapDrawable) {
      int maxHeight = canvas.getMaximumBitmapHeight();
      int maxWidth = canvas.getMaximumBitmapWidth();
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      Bitmap bitmap = bitmapDrawable.getBitmap();
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      // Example: a bitmap 5000 px tall on a canvas whose limit is 4096 px trips this check even if
      // its width fits.
      if (bitmapWidth > maxWidth || bitmapHeight > maxHeight) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    }

    super.draw(canvas);
  }
}
