/*
 * A CoordinatorLayout scrolling-view behavior. After the superclass reacts to a change in the
 * dependent view, it sets the child's bottom padding to the app bar's top plus the toolbar height,
 * leaving the other padding sides as they were. The app bar and its toolbar are found once by type
 * and cached in fields.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.sellerio.lib.util.ViewUtils;

public class PaddedAppBarViewBehaviour extends AppBarLayout.ScrollingViewBehavior
{
    public PaddedAppBarViewBehaviour() {
        super();
    }

    @SuppressWarnings("unused")
    public PaddedAppBarViewBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AppBarLayout appBar;
    private Toolbar toolbar;

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // super.onDependentViewChanged runs first and its result is returned unchanged. The padding is only a side
        // effect.
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        // The search repeats only while appBar is null. Once an app bar is found, its toolbar is
        // looked up once, and a missing toolbar is not searched for again.
        if (appBar == null) {
            appBar = ViewUtils.findChildOfType(parent, AppBarLayout.class);
            if (appBar != null) {
                toolbar = ViewUtils.findChildOfType(appBar, Toolbar.class);
            }
        }

        if (appBar != null && toolbar != null) {
            // The bottom padding follows the app bar's position. A top of -40 with a 56 px toolbar
            // gives 16 px, and a top of 0 gives the full toolbar height.
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    appBar.getTop() + toolbar.getHeight()
            );
        }

        return result;
    }
}
