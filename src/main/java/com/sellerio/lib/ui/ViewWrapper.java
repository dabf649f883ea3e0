/*
 * Base wrapper that holds one non-null view and offers visibility and enabled-state helpers;
 * subclasses reach the view through the protected field.
 */
package com.sellerio.lib.ui;

import android.view.View;

import com.sellerio.sdk.utils.Preconditions;

public class ViewWrapper<V extends View> {
    protected final V view;
    
    public ViewWrapper(V view) {
        Preconditions.checkNotNull(view);
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }
    
    public int getVisibility() {
        return view.getVisibility();
    }
    
    public void show() {
        setVisibility(View.VISIBLE);
    }
    
    public void hide() {
        // GONE removes the view from layout, while invisible keeps its space; setHidden(false)
        // always restores VISIBLE.
        setVisibility(View.GONE);
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            hide();
        } else {
            show();
        }
    }

    public void invisible() {
        setVisibility(View.INVISIBLE);
    }
    
    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void setEnabledState(boolean enabled) {
        view.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return view.isEnabled();
    }

}
