/*
 * A ListView whose scrollbar works in item units rather than pixels, for rows of differing
 * heights. Each item counts as 100 units of range. The thumb position comes from how much content
 * is hidden above versus below the visible rows, including fractions of partly visible edge rows.
 * Range, offset and extent share cached state. computeVerticalScrollRange stores scrollRange,
 * which the offset computation needs, and that offset computation stores the scrollExtent that
 * computeVerticalScrollExtent returns. They must therefore be called in the order range, offset,
 * extent. All three use the stock ListView logic when useDefaultThumbSmoothing is set or smooth
 * scrollbars are off.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MultiHeightListView extends ListView
{
    public MultiHeightListView(Context context) {
        super(context);
    }

    public MultiHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int scrollRange;
    private int scrollExtent;

    private boolean useDefaultThumbSmoothing = false;

    public boolean getUseDefaultThumbSmoothing() {
        return useDefaultThumbSmoothing;
    }

    public void setUseDefaultThumbSmoothing(boolean value) {
        useDefaultThumbSmoothing = value;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // This returns the extent cached by the last computeVerticalScrollOffset call, not a fresh
        // value.
        return useDefaultThumbSmoothing || !isSmoothScrollbarEnabled() ?
                super.computeVerticalScrollExtent() :
                scrollExtent;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (useDefaultThumbSmoothing || !isSmoothScrollbarEnabled()) {
            return super.computeVerticalScrollOffset();
        }

        // A zero range also covers the cases with no children, so the getChildAt calls below never
        // meet an empty list.
        if (scrollRange <= 0) {
            return 0;
        }

        int count = getCount();
        int firstVisibleItem = getFirstVisiblePosition();
        int lastVisibleItem = getLastVisiblePosition();

        View topView = getChildAt(0);
        View bottomView = getChildAt(getChildCount() - 1);

        int topViewHeight = topView.getHeight();
        int bottomViewHeight = bottomView.getHeight();

        // The result is the fraction of the top row hidden above the view. A 200 px row with its
        // top at -50 gives 0.25.
        float topOffsetRatio = topViewHeight != 0 ? (-topView.getTop() / (float)topViewHeight) : 0;
        float bottomOffsetRatio = bottomViewHeight != 0 ?
                ((bottomView.getBottom() - getHeight()) / (float)bottomViewHeight) :
                0;

        // hidden items above and below, counting partly visible edge items by fraction
        float topRatio = topOffsetRatio + (firstVisibleItem > 0 ? firstVisibleItem : 0);
        // For example, take 10 items with row 2 first and 0.25 of it hidden, and row 6 last with
        // 0.5 hidden. That gives topRatio 2.25 and bottomRatio 3.5. The thumb ratio is 2.25 / 5.75
        // ≈ 0.391. With range 1000 and extent 600, the offset is round(0.391 × 400) = 157.
        float bottomRatio = bottomOffsetRatio + (count - 1 - lastVisibleItem);

        float ratioSum = topRatio + bottomRatio;

        float thumbPosRatio = ratioSum > 0 ? (topRatio / ratioSum) : 0;

        return Math.round(thumbPosRatio * (count * 100 - computeScrollExtent()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (useDefaultThumbSmoothing || !isSmoothScrollbarEnabled()) {
            return super.computeVerticalScrollRange();
        }

        int count = getCount();
        int childCount = getChildCount();

        if (count <= 0 || childCount <= 0) {
            scrollRange = 0;
            return 0;
        }

        int firstVisibleItem = getFirstVisiblePosition();
        int lastVisibleItem = getLastVisiblePosition();

        View topView = getChildAt(0);
        View bottomView = getChildAt(getChildCount() - 1);

        boolean atTop = firstVisibleItem == 0 && topView.getTop() >= 0;
        boolean atBottom = lastVisibleItem == count - 1 && bottomView.getBottom() <= getHeight();

        // When every item fits on screen, the range is reported as zero, and the cached zero also
        // makes both offset and extent zero.
        if (atTop && atBottom) {
            scrollRange = 0;
            return 0;
        }

        // Each item weighs 100 units whatever its pixel height, so 10 items give a range of 1000.
        int range = count * 100;

        scrollRange = range;

        return range;
    }

    private int computeScrollExtent() {
        if (scrollRange <= 0) {
            scrollExtent = 0;
            return 0;
        }

        // The extent is two thirds of the range, capped at 600. Three items give 300 × 2 / 3 =
        // 200, and twenty items give min(600, 1333) = 600.
        int extent = Math.min(600, scrollRange * 2 / 3);

        scrollExtent = extent;

        return extent;
    }
}
