/*
 * A ListPreference that from KitKat on defers entirely to the framework. On older releases,
 * setValue additionally calls notifyChanged whenever the value really changes, so the preference
 * view gets rebound after the change.
 */
package com.sellerio.lib.androidex;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceEx extends ListPreference
{
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceEx(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            // The old value is captured before super.setValue, so the comparison sees the prior
            // value. TextUtils.equals treats two nulls as equal, so writing null over null does
            // not notify.
            String oldValue = getValue();
            super.setValue(value);
            if (!TextUtils.equals(value, oldValue)) {
                notifyChanged();
            }
        }
    }
}
