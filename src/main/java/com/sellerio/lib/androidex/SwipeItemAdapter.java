package com.sellerio.lib.androidex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SwipeItemAdapter extends BaseAdapter implements com.daimajia.swipe.interfaces.SwipeItemMangerInterface, com.daimajia.swipe.interfaces.SwipeAdapterInterface {
    private final com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl swipeHelper = new com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl(this);

    /**
     * Return false to skip the swipe helper calls for a view. This runs after bindView, so it can
     * depend on bound data.
     */
    protected boolean isSwipeEnabled(View convertView) {
        // swipe handling is enabled for every view by default
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only rebound. newView runs only when there is none.
        View v = convertView != null ? convertView
                : newView(parent, position);
        bindView(v, position);
        if (isSwipeEnabled(v)) {
            // A newly created view and a recycled one go to different helper calls.
            if (convertView == null) {
                swipeHelper.initialize(v, position);
            } else {
                swipeHelper.updateConvertView(v, position);
            }
        }
        return v;
    }

    /**
     * Similar to {@link android.support.v4.widget.CursorAdapter} subclasses are expected to implement this
     * method and instantiate views but not bind data to them. Data-binding is implemented
     * in a dedicated method, see {@link #bindView(View, int)}.
     */
    public abstract View newView(ViewGroup parent, int position);

    /**
     * Similar to {@link android.support.v4.widget.CursorAdapter} subclasses are expected to implement this
     * method and bind data to instantiated views.
     */
    public abstract void bindView(View view, int position);

    @Override
    public void openItem(int position) {
        swipeHelper.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        swipeHelper.closeItem(position);
    }

    @Override
    public void closeAllExcept(com.daimajia.swipe.SwipeLayout layout) {
        swipeHelper.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        swipeHelper.closeAllItems();
    }

    @Override
    public java.util.List<Integer> getOpenItems() {
        return swipeHelper.getOpenItems();
    }

    @Override
    public java.util.List<com.daimajia.swipe.SwipeLayout> getOpenLayouts() {
        return swipeHelper.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(com.daimajia.swipe.SwipeLayout layout) {
        swipeHelper.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return swipeHelper.isOpen(position);
    }

    @Override
    public com.daimajia.swipe.util.Attributes.Mode getMode() {
        return swipeHelper.getMode();
    }

    @Override
    public void setMode(com.daimajia.swipe.util.Attributes.Mode mode) {
        swipeHelper.setMode(mode);
    }
}
