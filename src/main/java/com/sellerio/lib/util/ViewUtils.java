/*
 * View helpers: screen-coordinate hit testing, version-aware background setting, visibility
 * toggling, finding a direct child by type, and tinting drawables and AppCompat widgets. The
 * widget tints use two-entry ColorStateLists in which a negated attribute means that state is
 * absent.
 */
package com.sellerio.lib.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
  public static boolean isTouchInView(MotionEvent event, View view) {
    // Raw coordinates are screen-relative, matching getLocationOnScreen in isPointInView.
    return isPointInView((int)event.getRawX(), (int)event.getRawY(), view);
  }

  public static boolean isPointInView(int x, int y, View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int left = location[0];
    int top = location[1];
    // The comparisons are strict, so edges don't count: a view at left 100 with width 50 accepts x
    // from 101 to 149, but not 100 or 150.
    return left < x && (x < left + view.getWidth())
        && top < y && (y < top + view.getHeight());
  }

  public static void setBackgroundCompat(View view, Drawable background) {
    // setBackground exists only from JELLY_BEAN on; older devices use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(background);
    } else {
      view.setBackgroundDrawable(background);
    }
  }

  public static void setVisible(View view, boolean visible) {
    // Hidden views use GONE, so they take no layout space.
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public static <TView extends View> TView findChildOfType(ViewGroup viewGroup, Class<TView> viewType) {
    // Only direct children are checked; the first match in child order wins, and null means none.
    for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
      View c = viewGroup.getChildAt(i);
      if (viewType.isInstance(c)) {
        return (TView) c;
      }
    }
    return null;
  }

  /** Tints the mutated drawable with the given color using SRC_ATOP. */
  public static void tintDrawable(Drawable drawable, int color) {
    // mutate() gives the drawable its own state, so the filter doesn't spread to others sharing
    // the same resource. SRC_ATOP paints the color only over its opaque pixels.
    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  }

  public static void tintButton(AppCompatButton button, int fg, int pressedFg) {
    // The first entry whose states match is used, so an unpressed button gets fg and a pressed one
    // gets pressedFg.
    int[][] states = new int[][]{
        new int[]{-android.R.attr.state_pressed},
        new int[]{android.R.attr.state_pressed},
    };

    int[] colors = new int[]{
        fg,
        pressedFg,
    };

    ColorStateList stateList = new ColorStateList(states, colors);
    android.support.v4.view.ViewCompat.setBackgroundTintList(button, stateList);
  }

  public static void tintCheckBox(AppCompatCheckBox checkbox, int uncheckedFg, int checkedFg) {
    // Unchecked maps to uncheckedFg and checked to checkedFg.
    int[][] states = new int[][]{
        new int[]{-android.R.attr.state_checked},
        new int[]{android.R.attr.state_checked},
    };

    int[] colors = new int[]{
        uncheckedFg,
        checkedFg,
    };

    ColorStateList stateList = new ColorStateList(states, colors);
    android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkbox, stateList);
  }

  public static void tintSwitch(SwitchCompat toggle, int onColor, int offColor, int disabledColor) {
    {
      // Thumb: offColor when unchecked, onColor when checked.
      int[][] states = new int[][]{
          new int[]{-android.R.attr.state_checked},
          new int[]{android.R.attr.state_checked},
      };

      int[] colors = new int[]{
          offColor,
          onColor,
      };

      ColorStateList colorStateList = new ColorStateList(states, colors);
      Drawable thumb = android.support.v4.graphics.drawable.DrawableCompat.wrap(toggle.getThumbDrawable());
      android.support.v4.graphics.drawable.DrawableCompat.setTintList(thumb, colorStateList);
    }

    {
      // Track: disabledColor when unchecked, offColor when checked.
      int[][] states = new int[][]{
          new int[]{-android.R.attr.state_checked},
          new int[]{android.R.attr.state_checked},
      };

      int[] colors = new int[]{
          disabledColor,
          offColor,
      };

      ColorStateList colorStateList = new ColorStateList(states, colors);
      Drawable track = android.support.v4.graphics.drawable.DrawableCompat.wrap(toggle.getTrackDrawable());
      android.support.v4.graphics.drawable.DrawableCompat.setTintList(track, colorStateList);
    }
  }

  public static void tintSpinner(AppCompatSpinner spinner, int fg, int pressedFg) {
    int[][] focusStates = new int[][]{
        new int[]{-android.R.attr.state_pressed},
        new int[]{android.R.attr.state_pressed},
    };

    int[] colors = new int[]{
        fg,
        pressedFg,
    };

    ColorStateList colorStateList = new ColorStateList(focusStates, colors);
    // The wrapped background is set back on the spinner so the tint applies even when wrap returns
    // a new drawable.
    Drawable background = android.support.v4.graphics.drawable.DrawableCompat.wrap(spinner.getBackground());
    android.support.v4.graphics.drawable.DrawableCompat.setTintList(background, colorStateList);
    spinner.setBackgroundDrawable(background);
  }
}
