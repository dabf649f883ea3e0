/*
 * Builds one square button per int in ids, adds them to the wrapped group in that order and keeps
 * the chosen one marked with a border. Each int is the button's identity: getIndex returns it, the
 * selection listener receives it, and SelectionDrawable is built from it. A click flows from a
 * button's clickListener to the group's buttonClickListener, which marks only that button and
 * reports its value. selectById and clearSelection change the marks without calling the listener.
 */
package com.sellerio.lib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.sdk.utils.ColorUtils;
import com.sellerio.lib.util.DensityUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

import java.util.ArrayList;

public class RadioGroupHolder extends ViewWrapper<ViewGroup> {
  private final ArrayList<RadioButtonHolder> buttons;
  private final OnSelectionListener selectionListener;

  public RadioGroupHolder(ViewGroup view, int[] ids, OnSelectionListener selectionListener) {
    super(view);

    // A null listener is rejected up front, so clicks can report to it without a null check.
    this.selectionListener = Preconditions.checkNotNull(selectionListener);
    this.buttons = createButtons(view.getContext(), ids);

    for (RadioButtonHolder button : buttons) {
      view.addView(button.getView());
      button.setListener(buttonClickListener);
    }
  }

  private final RadioButtonHolder.OnButtonClickListener buttonClickListener = new RadioButtonHolder.OnButtonClickListener() {
    @Override
    public void onButtonClick(RadioButtonHolder button) {
      // Buttons are compared by identity, so even if two share a value only the clicked one is
      // marked.
      for (RadioButtonHolder holder : buttons) {
        holder.setSelected(holder == button);
      }

      final int index = button.getIndex();
      selectionListener.onSelected(index);
    }
  };

  private static ArrayList<RadioButtonHolder> createButtons(Context context, int[] ids) {
    ArrayList<RadioButtonHolder> buttons = new ArrayList<>();
    for (int id : ids) {
      buttons.add(RadioButtonHolder.create(context, id));
    }
    return buttons;
  }

  /**
   * Marks every button whose value equals id and clears the rest; no listener is called, and an
   * unknown id leaves none marked.
   */
  public void selectById(int id) {
    for (RadioButtonHolder button : buttons) {
      button.setSelected(button.getIndex() == id);
    }
  }

  public void clearSelection() {
    // Every button is cleared, whatever ids were passed in.
    for (RadioButtonHolder button : buttons) {
      button.setSelected(false);
    }
  }

  /**
   * Background for one button: a rounded rectangle in the given color, inset 4 dp on every side,
   * which gains a 3 dp border while selected.
   */
  private static class SelectionDrawable {
    private final GradientDrawable shape;
    private final Drawable insetDrawable;
    private final int color;
    private boolean selected = false;

    private SelectionDrawable(int color) {
      this.color = color;
      shape = new GradientDrawable();
      shape.setColor(color);
      shape.setCornerRadius(DensityUtils.dpToPx(3.0f));

      int insetValue = (int) DensityUtils.dpToPx(4.0f);
      insetDrawable = new InsetDrawable(shape, insetValue, insetValue, insetValue, insetValue);
    }

    public Drawable getDrawable() {
      return insetDrawable;
    }

    public void setSelected(boolean selected) {
      // Skips work when the state is unchanged, so repeated calls with the same value do not touch
      // the stroke.
      if (this.selected != selected) {
        this.selected = selected;

        if (this.selected) {
          // The border color is derived from the fill through ColorUtils.brighten with factor
          // -0.30.
          int strokeColor = ColorUtils.brighten(color, -0.30f);
          shape.setStroke((int) DensityUtils.dpToPx(3.0f), strokeColor);
        } else {
          // A zero-width stroke removes the visible border.
          shape.setStroke(0, 0);
        }
      }
    }
  }

  private static class RadioButtonHolder extends ViewWrapper<View> {
    private final int index;
    private final SelectionDrawable selectionDrawable;
    private OnButtonClickListener listener;

    private RadioButtonHolder(View view, int index) {
      super(view);

      // clickListener is already set here, because field initializers run before the constructor
      // body.
      view.setOnClickListener(clickListener);

      this.index = index;
      // The value is used as the fill color of the button.
      selectionDrawable = new SelectionDrawable(index);

      ViewUtils.setBackgroundCompat(view, selectionDrawable.getDrawable());
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks that arrive before setListener is called are dropped.
        if (listener != null) {
          listener.onButtonClick(RadioButtonHolder.this);
        }
      }
    };

    public static RadioButtonHolder create(Context context, int index) {
      // Each button is a plain View 36 dp square, converted to pixels for its layout params.
      int sizeInPx = (int) DensityUtils.dpToPx(36.0f);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sizeInPx, sizeInPx);
      View view = new View(context);
      view.setLayoutParams(params);
      return new RadioButtonHolder(view, index);
    }

    public void setSelected(boolean selected) {
      selectionDrawable.setSelected(selected);
    }

    public void setListener(OnButtonClickListener listener) {
      this.listener = listener;
    }

    public int getIndex() {
      return index;
    }

    public interface OnButtonClickListener {
      void onButtonClick(RadioButtonHolder holder);
    }
  }

  public interface OnSelectionListener {
    void onSelected(int index);
  }
}
