/*
 * Pauses Picasso requests tagged with the given target while a list is flinging, and resumes them
 * once the list is idle or under the user's finger, so image loads don't compete with fast
 * scrolling.
 */
package com.sellerio.lib.ui;

import android.widget.AbsListView;

import com.sellerio.sdk.utils.Preconditions;
import com.squareup.picasso.Picasso;

public class BusScrollListener implements AbsListView.OnScrollListener {
    private final Picasso bus;
    private final Object target;
    
    public BusScrollListener(Picasso bus, Object target) {
        this.bus = Preconditions.checkNotNull(bus);
        this.target = Preconditions.checkNotNull(target);
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the fling state reaches the default branch, so pausing happens only while the list
        // coasts after a release.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                bus.resumeTag(target);
            break;
            default:
                bus.pauseTag(target);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, 
            int visibleItemCount, int totalItemCount) {
    }

}
