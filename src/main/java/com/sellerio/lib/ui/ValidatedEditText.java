/*
 * Wraps an EditText with an ordered list of validators and shows the first failure as the field's
 * error. Validation runs while typing according to debounceMs, on focus loss when validateOnFocus
 * is set, or on an explicit validate call. The optional TextChangeListener receives text changes
 * and decides whether editor actions are consumed.
 */
package com.sellerio.lib.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellerio.lib.androidex.SimpleTextWatcher;
import com.sellerio.lib.ui.validation.Validator;
import com.sellerio.lib.util.KeyboardUtils;

import java.util.ArrayList;

public class ValidatedEditText extends ViewWrapper<EditText> {
  private final ArrayList<Validator> validators = new ArrayList<>();

  /**
   * A negative value such as the default -1 means no validation while typing; 0 validates on every
   * change; a positive value validates once typing pauses for that many milliseconds.
   */
  private int debounceMs = -1;
  private boolean validateOnFocus = false;
  private TextChangeListener listener;

  private final TextWatcher textWatcher = new SimpleTextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (listener != null) {
        listener.notifyTextChanged(s, start, before, count);
      }
    }

    @Override
    public void afterTextChanged(Editable editable) {
      if (debounceMs > 0) {
        // Removing the pending run first restarts the delay, so a burst of edits validates only
        // once, after the last one.
        view.removeCallbacks(validateRunnable);
        view.postDelayed(validateRunnable, debounceMs);
      } else if (debounceMs == 0) {
        validate();
      }

      if (listener != null) {
        listener.notifyAfterTextChanged();
      }
    }
  };

  private final Runnable validateRunnable = new Runnable() {
    @Override
    public void run() {
      validate();
    }
  };

  private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
      // Runs only when focus is lost, and only with at least one validator added.
      if (!hasFocus && isValidateOnFocus() && !validators.isEmpty()) {
        validate();
      }
    }
  };

  private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
      // Returning true consumes the action and stops the EditText's default handling.
      return listener != null && listener.shouldConsumeEditorAction();
    }
  };

  public ValidatedEditText(EditText view) {
    super(view);
    view.addTextChangedListener(textWatcher);
    // These setters replace any focus or editor action listener already on the view.
    view.setOnFocusChangeListener(focusChangeListener);
    view.setOnEditorActionListener(editorActionListener);
  }

  public void hideKeyboard() {
    KeyboardUtils.hideKeyboard(view.getContext(), view);
  }

  public void requestFocus() {
    view.requestFocus();
  }

  public void setValidateOnFocus(boolean validateOnFocus) {
    this.validateOnFocus = validateOnFocus;
  }

  public boolean isValidateOnFocus() {
    return this.validateOnFocus;
  }

  public void setListener(TextChangeListener listener) {
    this.listener = listener;
  }

  public void setText(CharSequence text) {
    view.setText(text);
  }

  public void setTextWithoutWatcher(CharSequence text) {
    // With the watcher removed, this change triggers neither listener callbacks nor validation.
    view.removeTextChangedListener(this.textWatcher);
    view.setText(text);
    view.addTextChangedListener(this.textWatcher);
  }

  public void setError(CharSequence error) {
    view.setError(error);
  }

  public String getText() {
    return view.getText().toString();
  }

  public String getTrimmedText() {
    return view.getText().toString().trim();
  }

  public void addValidator(Validator validator) {
    validators.add(validator);
  }

  public void setDebounceMs(int debounceMs) {
    this.debounceMs = debounceMs;
  }

  public boolean validate() {
    // Stays true when there are no validators, since findFirstError then returns null.
    boolean valid = true;

    Validator error = findFirstError();
    if (error != null) {
      String message = error.getErrorMessage(view.getResources());

      // Optional failures show the validator's own icon beside the message; the others use the
      // default error icon.
      if (error.isOptional()) {
        Drawable icon = error.getIcon();
        view.setError(message, icon);
      } else {
        view.setError(message);
      }

      valid = false;
    }

    return valid;
  }

  /**
   * Runs the same checks as validate but shows nothing on the view.
   */
  public boolean isValid() {
    return findFirstError() == null;
  }

  private Validator findFirstError() {
    // Validators run in the order added and stop at the first failure, so later ones are not
    // called.
    for (Validator validator: validators) {
      if (!validator.validate(ValidatedEditText.this)) {
        return validator;
      }
    }

    return null;
  }

  /**
   * Base class with no-op defaults, so callers override only what they need; by default editor
   * actions are not consumed.
   */
  public static class TextChangeListener {
    public void notifyTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public void notifyAfterTextChanged() {
    }

    public boolean shouldConsumeEditorAction() {
      return false;
    }
  }
}
