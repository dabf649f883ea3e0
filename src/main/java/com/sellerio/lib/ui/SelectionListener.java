/*
 * Passes adapter-view selections to onUserSelected only while events are not ignored, so code can
 * set a selection under setIgnoreEvents(true) without triggering the user handler. Losing the
 * selection is not reported.
 */
package com.sellerio.lib.ui;

import android.view.View;
import android.widget.AdapterView;

public abstract class SelectionListener 
        implements AdapterView.OnItemSelectedListener {
    private boolean ignoreEvents = false;

    public void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }
    
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, 
            int position, long id) {
        if (!ignoreEvents) {
            onUserSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    protected abstract void onUserSelected(int position);
}
