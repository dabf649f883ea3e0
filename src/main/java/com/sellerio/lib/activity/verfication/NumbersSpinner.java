/*
 * A ValueInput made of two spinners, each offering the numbers 100 to 999. Position p in either
 * spinner stands for the value p + 100. getValue, setValues and clear all convert with that fixed
 * offset. Both spinners share one selection listener, which reports this view to the
 * ChangeListener whenever either selection changes or empties. Because a spinner always shows some
 * choice, the input always counts as complete.
 */
package com.sellerio.lib.activity.verfication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.sellerio.lib.R;

public class NumbersSpinner extends LinearLayout implements ValueInput
{
    private Spinner firstSpinner;
    private Spinner secondSpinner;

    private ChangeListener changeListener;

    /**
     * The label array is static, so it is built once and shared by every instance and every
     * adapter.
     */
    private static String[] items;

    public NumbersSpinner(Context context) {
        this(context, null);
    }

    public NumbersSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumbersSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        firstSpinner = (Spinner)findViewById(R.id.spinner1);
        firstSpinner.setAdapter(createAdapter());
        firstSpinner.setOnItemSelectedListener(selectionListener);
        secondSpinner = (Spinner)findViewById(R.id.spinner2);
        secondSpinner.setAdapter(createAdapter());
        secondSpinner.setOnItemSelectedListener(selectionListener);
    }

    private SpinnerAdapter createAdapter() {
        if (items == null) {
            // There are 900 labels, and index i holds i + 100. Index 0 is "100" and index 899 is
            // "999", which keeps position + 100 equal to the shown number.
            items= new String[900];
            for(int i = 0; i < items.length; i++) {
                items[i] = String.valueOf(i + 100);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public int getValue1() {
        // Position 150 reads as 250. Changing the 100 offset here means changing it in
        // createAdapter, setValues and clear too.
        return firstSpinner.getSelectedItemPosition() + 100;
    }

    @Override
    public int getValue2() {
        return secondSpinner.getSelectedItemPosition() + 100;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void setValues(int v1, int v2) {
        // Values map back to positions by subtracting 100, so 250 selects position 150. Only
        // values from 100 to 999 match a label.
        firstSpinner.setSelection(v1 - 100, false);
        secondSpinner.setSelection(v2- 100, false);
    }

    @Override
    public void clear() {
        // Clearing selects position 0, which reads back as 100, not as an empty value.
        firstSpinner.setSelection(0, false);
        secondSpinner.setSelection(0, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        firstSpinner.setEnabled(enabled);
        secondSpinner.setEnabled(enabled);
    }

    @Override
    public void setChangedListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    private final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (changeListener != null) {
                changeListener.onValueChanged(NumbersSpinner.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (changeListener != null) {
                changeListener.onValueChanged(NumbersSpinner.this);
            }
        }
    };
}
