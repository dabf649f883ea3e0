/*
 * A SwitchPreference that wires the widget with id switch_widget itself on every bind. It first
 * hands the widget to an optional ViewBoundListener. It then syncs the checked state and, for a
 * Switch, the on and off texts. Finally it attaches a CheckedListener that routes user toggles
 * through callChangeListener, either reverting the widget or storing the new state with
 * setChecked.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.sellerio.lib.R;

public class SwitchPreferenceEx extends SwitchPreference
{
    public SwitchPreferenceEx(Context context) {
        super(context);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unused")
    public interface ViewBoundListener {
        void onViewBound(View view);
    }

    private ViewBoundListener boundListener;

    public void setOnViewBoundListener(ViewBoundListener listener) {
        boundListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View widget = view.findViewById(R.id.switch_widget);
        if (boundListener != null) {
            // The listener is called even when no widget with that id exists, so it may receive
            // null.
            boundListener.onViewBound(widget);
        }
        if (widget != null && widget instanceof Checkable) {
            // The checked listener is detached before syncing. Setting the stored state on the
            // widget then does not run CheckedListener and call the change listeners for a
            // programmatic update.
            if (widget instanceof Switch) {
                ((Switch)widget).setOnCheckedChangeListener(null);
            }
            ((Checkable)widget).setChecked(isChecked());
            if (widget instanceof Switch) {
                Switch switchWidget = (Switch)widget;
                switchWidget.setTextOn(getSwitchTextOn());
                switchWidget.setTextOff(getSwitchTextOff());
                // Only a Switch gets the listener. Another Checkable widget is synced but does not
                // report toggles.
                switchWidget.setOnCheckedChangeListener(checkedListener);
            }
        }
    }

    private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A rejected change flips the widget back. That setChecked runs this listener again
            // with the previous state, which is offered to callChangeListener in turn.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
            } else {
                setChecked(isChecked);
            }
        }
    }

    /**
     * A single instance is reused on every bind.
     */
    private final CheckedListener checkedListener = new CheckedListener();
}
