/*
 * Stand-in for the RecyclerViewFastScroller library (not served): a handle beside a RecyclerView; dragging it
 * scrolls the list to the same share of its length and shows, in a bubble, the text the adapter gives for
 * that position (BubbleTextGetter).
 */
package com.lb.recyclerview_fast_scroller;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecyclerViewFastScroller extends LinearLayout {
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int position);
    }

    private RecyclerView recyclerView;
    private TextView bubble;
    private View handle;

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = (TextView) findViewById(bubbleResId);
        bubble.setVisibility(INVISIBLE);
        handle = findViewById(handleResId);
    }

    /**
     * Only stores the list. The library's scroller also listens for list scrolling so the handle
     * follows it; here the handle moves only while dragged.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Any touch in the view starts a drag here, whereas the library ignores a down event
            // left of the handle.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (bubble != null) {
                    bubble.setVisibility(INVISIBLE);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(float y) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        float proportion = getHeight() == 0 ? 0 : Math.max(0, Math.min(1, y / getHeight()));
        int position = Math.min(count - 1, (int) (proportion * count));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (handle != null) {
            handle.setY(proportion * (getHeight() - handle.getHeight()));
        }
        if (bubble != null && recyclerView.getAdapter() instanceof BubbleTextGetter) {
            bubble.setText(((BubbleTextGetter) recyclerView.getAdapter()).getTextToShowInBubble(position));
            bubble.setVisibility(VISIBLE);
        }
    }
}
