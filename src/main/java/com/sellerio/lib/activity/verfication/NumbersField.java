/*
 * A two-box numeric entry view behind the ValueInput contract. After inflation it looks up two
 * EditTexts by id and attaches one text watcher to each. When the first box reaches three
 * characters, focus moves to the second. When a listener is set, any text change in either box
 * reports this view to it. Values are parsed from the box text, and an empty box reads as 0.
 * onFinishInflate must run before any other method here, because both fields stay null until then.
 */
package com.sellerio.lib.activity.verfication;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sellerio.lib.R;
import com.sellerio.lib.util.KeyboardUtils;

public class NumbersField extends LinearLayout implements ValueInput
{
    private EditText firstField;
    private EditText secondField;

    private ChangeListener changeListener;

    public NumbersField(Context context) {
        this(context, null);
    }

    public NumbersField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumbersField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        firstField = (EditText)findViewById(R.id.field1);
        firstField.addTextChangedListener(firstWatcher);
        secondField = (EditText)findViewById(R.id.field2);
        secondField.addTextChangedListener(secondWatcher);
    }

    private int getTextValue(EditText field) {
        String value = field.getText().toString();
        // An empty box yields 0, and "042" yields 42. Any other text that Integer.valueOf cannot
        // parse throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.valueOf(value);
    }

    @Override
    public int getValue1() {
        return getTextValue(firstField);
    }

    @Override
    public int getValue2() {
        return getTextValue(secondField);
    }

    @Override
    public boolean isComplete() {
        // Completeness counts characters, not the numeric value. So "007" in both boxes is
        // complete, while setValues(7, 7) leaves each box one character long and incomplete.
        return firstField.getText().length() == 3 && secondField.getText().length() == 3;
    }

    @Override
    public void setValues(int v1, int v2) {
        // setText runs the watchers, so this notifies the listener once per box. A three-digit v1
        // also moves focus to the second box.
        firstField.setText(String.valueOf(v1));
        secondField.setText(String.valueOf(v2));
    }

    @Override
    public void clear() {
        // Clearing also runs both watchers, so the listener is told about the empty state.
        firstField.setText("");
        secondField.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        firstField.setEnabled(enabled);
        secondField.setEnabled(enabled);

        if (enabled) {
            // Only enabling shows the keyboard, 100 ms later through this view's message queue,
            // and always for the first box. Disabling leaves the keyboard as it is.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(getContext(), firstField);
                }
            }, 100);
        }
    }

    @Override
    public void setChangedListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    private final TextWatcher firstWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // The check is for exactly three, and it runs before the listener call. The listener
            // therefore already sees focus on the second box.
            if (s.length() == 3) {
                secondField.requestFocus();
            }
            if (changeListener != null) {
                changeListener.onValueChanged(NumbersField.this);
            }
        }
    };

    private final TextWatcher secondWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (changeListener != null) {
                changeListener.onValueChanged(NumbersField.this);
            }
        }
    };
}
