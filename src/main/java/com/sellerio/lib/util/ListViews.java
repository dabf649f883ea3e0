/*
 * Helpers for ListView: save and restore scroll state through ScrollPosition, rebind one visible
 * row in place, and measure the widest item an adapter produces.
 */
package com.sellerio.lib.util;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellerio.lib.ui.ScrollPosition;
import com.sellerio.sdk.utils.Preconditions;

public class ListViews {

    public static ScrollPosition captureScrollPosition(ListView list) {
        Preconditions.checkNotNull(list);
        ScrollPosition scrollPosition = new ScrollPosition();
        scrollPosition.position = list.getFirstVisiblePosition();
        View child = list.getChildAt(0);
        // For example, a child top of 30 with a top padding of 10 gives an offset of 20; with no
        // visible child the offset is 0.
        scrollPosition.offset = child != null ? child.getTop() - list.getPaddingTop() : 0;
        return scrollPosition;
    }

    public static void restoreScrollPosition(ListView list, ScrollPosition scrollPosition) {
        Preconditions.checkNotNull(list);
        list.requestFocus();
        list.setSelectionFromTop(scrollPosition.position, scrollPosition.offset);
    }

    /**
     * Refreshes a view in a ListView given a 0-based child index (not position).
     */
    public static void refreshChild(ListView listView, int childIndex) {
        Preconditions.checkNotNull(listView);
        Preconditions.checkArgument(childIndex >= 0);
        View child = listView.getChildAt(childIndex);
        ListAdapter adapter = listView.getAdapter();
        // The existing child is passed as the convert view so the adapter can rebind it in place.
        // Its adapter position is the first visible position plus the index, e.g. 40 + 2 = 42.
        adapter.getView(listView.getFirstVisiblePosition() + childIndex, child, listView);
    }

    public static int measureMaxItemWidth(Context context, Adapter adapter) {
        FrameLayout parent = new FrameLayout(context);
        View recycle = null;
        int maxWidth = 0;
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            recycle = adapter.getView(i, recycle, parent);
            // A spec of 0 is UNSPECIFIED, so each item reports its natural width. The previous
            // view is offered back as the convert view, and an empty adapter yields 0.
            recycle.measure(0, 0);
            int width = recycle.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }
}
