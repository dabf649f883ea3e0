/*
 * A Preference whose row holds a Spinner with id spinnerWidget. The spinner lists entries, while
 * entryValues holds the matching stored strings by index. onCreateView gives the spinner an empty
 * adapter and flags the entries as stale. onBindView refills the adapter only while that flag is
 * set, then selects the index of the current value. A selection goes through callChangeListener to
 * setValue, which persists the string and calls notifyChanged, leading to another bind. Saved
 * instance state carries the value only when the preference is not persistent.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sellerio.lib.R;
import com.sellerio.lib.ui.SelectionListener;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class SpinnerPreference extends Preference
{
    private CharSequence entries[];
    private CharSequence entryValues[];

    private String value;
    /**
     * This separates "never set" from "set to null", so the first setValue persists even when the
     * value equals the initial null.
     */
    private boolean valueSet;

    /**
     * The flag is set by setEntries and by onCreateView's fresh adapter, and cleared once
     * onBindView has refilled the adapter.
     */
    private boolean entriesChanged;

    /**
     * This holds the last position applied or picked, or -1 before any. It lets the selection
     * listener ignore a repeat of the same position.
     */
    private int selectedIndex = -1;

    private SpinnerBoundListener bindListener;

    public void setOnSpinnerBoundListener(SpinnerBoundListener listener) {
        bindListener = listener;
    }

    public SpinnerPreference(Context context) {
        super(context);
    }

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        this.entriesChanged = true;
        notifyChanged();
    }

    public void setEntriesFromResource(int entriesResId){
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        // The entries flag is not raised, because the adapter shows only entries. Values affect
        // just which index is selected on bind.
        notifyChanged();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        final boolean changed = !TextUtils.equals(this.value, value);

        // A first call with null finds changed false but valueSet false. It stores and persists,
        // but skips notifyChanged.
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;

            persistString(value);

            if (changed) {
                notifyChanged();
            }
        }
    }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            // The scan runs from the end, so duplicate values resolve to the last matching index.
            // A null value, missing values or no match returns -1.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value))
                    return i;
            }
        }
        return -1;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted string is used, falling back to the current value. Otherwise
        // the default is the string read by onGetDefaultValue.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    private int getValueIndex() {
        return findIndexOfValue(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Spinner spinner = (Spinner)view.findViewById(R.id.spinnerWidget);
        // A layout without spinnerWidget gets only the superclass binding.
        if (spinner == null) {
            return;
        }

        // The listener runs before any adapter work, so it can adjust the spinner that the adapter
        // is then read from. Any adapter left on the spinner must still be an ArrayAdapter of
        // CharSequence.
        if (bindListener != null) {
            bindListener.onSpinnerBound(spinner);
        }

        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>)spinner.getAdapter();

        if (entriesChanged) {
            entriesChanged = false;
            // Notification is off only for the clear, then back on so that addAll notifies once.
            // Null entries add nothing, so the adapter is notified explicitly instead.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.setNotifyOnChange(true);
            if (entries != null) {
                adapter.addAll(entries);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        if (valueSet && entries != null && entryValues != null) {
            int index = getValueIndex();
            // selectedIndex is recorded before setSelection. A callback for that same position
            // then hits the equality check in the selection listener and changes nothing.
            selectedIndex = index;
            spinner.setSelection(index, false);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        Spinner spinner = (Spinner)view.findViewById(R.id.spinnerWidget);
        if (spinner != null) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(itemSelectedListener);
            // A newly created view has an empty adapter, so the flag forces the next onBindView to
            // fill it.
            entriesChanged = true;
        }
        return view;
    }

    private final SelectionListener itemSelectedListener = new SelectionListener() {
        @Override
        protected void onUserSelected(int position) {
            if (selectedIndex != position) {
                selectedIndex = position;
                // The value is stored only when the change listener accepts it. For example,
                // position 2 with entryValues {"a","b","c"} calls setValue("c"). With no
                // entryValues, nothing is stored.
                if (entryValues != null && callChangeListener(entryValues[position])) {
                    setValue(entryValues[position].toString());
                }
            }
        }
    };

    private static class SpinnerSavedState extends BaseSavedState
    {
        String value;

        public SpinnerSavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SpinnerSavedState(Parcelable superState) {
            super(superState);
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SpinnerSavedState> CREATOR =
                new Parcelable.Creator<SpinnerSavedState>() {
                    @Override
                    public SpinnerSavedState createFromParcel(Parcel in) {
                        return new SpinnerSavedState(in);
                    }

                    @Override
                    public SpinnerSavedState[] newArray(int size) {
                        return new SpinnerSavedState[size];
                    }
                };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage through onSetInitialValue, so
        // only the superclass state is saved.
        if (isPersistent()) {
            return superState;
        }

        final SpinnerSavedState myState = new SpinnerSavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class comparison sends null and every other state type, subclasses included,
        // to the superclass.
        if (state == null || !state.getClass().equals(SpinnerSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SpinnerSavedState myState = (SpinnerSavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restoring goes through setValue, so the restored value is also persisted and may trigger
        // notifyChanged.
        setValue(myState.value);
    }

    public interface SpinnerBoundListener {
        void onSpinnerBound(Spinner spinner);
    }
}
