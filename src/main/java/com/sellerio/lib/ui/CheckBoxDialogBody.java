/*
 * Wraps an inflated dialog layout and exposes its single CheckBox for setting the label, setting
 * the checked state and reading it back; create inflates the layout and is the only way to build
 * one, since the constructor is private.
 */
package com.sellerio.lib.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.sellerio.lib.R;

public class CheckBoxDialogBody extends ViewWrapper<ViewGroup> {
  private final CheckBox checkBox;

  private CheckBoxDialogBody(ViewGroup view) {
    super(view);
    // The inflated layout must contain a CheckBox with id checkbox, or every later call on
    // checkBox fails.
    checkBox = (CheckBox) view.findViewById(R.id.checkbox);
  }

  public void setLabelResId(int labelResId) {
    checkBox.setText(labelResId);
  }

  public void setChecked(boolean checked) {
    checkBox.setChecked(checked);
  }

  public boolean isChecked() {
    return checkBox.isChecked();
  }

  public static CheckBoxDialogBody create(Context context) {
    ViewGroup view = (ViewGroup) View.inflate(context, R.layout.sf__checkbox_dialog_body, null);
    return new CheckBoxDialogBody(view);
  }
}
