/*
 * Forwards checked-state changes to onUserChecked unless setIgnoreEvents(true) is on, so code can
 * change a button's state without firing the user handler.
 */
package com.sellerio.lib.ui;

import android.widget.CompoundButton;

public abstract class CheckedListener 
        implements CompoundButton.OnCheckedChangeListener {
    private boolean ignoreEvents = false;

    public void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        if (!ignoreEvents) {
            onUserChecked(checked);
        }
    }

    protected abstract void onUserChecked(boolean checked);

}
