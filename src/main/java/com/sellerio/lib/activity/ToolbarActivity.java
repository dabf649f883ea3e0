/*
 * Gives every subclass a support Toolbar inserted into its content view after each setContentView
 * and registered as the support action bar. It also keeps optional toolbar and status-bar colours.
 * The toolbar colour tints the toolbar, its menu and the back arrow once both the colour and the
 * toolbar exist, and it is reused for the status bar when no status-bar colour is set. Subclasses
 * can swap the toolbar layout, how the Toolbar is found inside it, or opt out.
 */
package com.sellerio.lib.activity;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.sellerio.lib.R;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ToolbarTinter;
import com.sellerio.lib.util.ViewUtils;

public abstract class ToolbarActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Remains null until installToolbar finds a ViewGroup root to insert into; applyToolbarColor
     * waits for it.
     */
    Toolbar toolbar;

    @Override public void setContentView(int resourceId) {
        super.setContentView(resourceId);
        installToolbar();
    }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        installToolbar();
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        installToolbar();
    }

    /**
     * Re-tints after the menu panel is built, so the tint is applied again once the menu exists.
     */
    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) {
        final boolean result = super.onCreatePanelMenu(featureId, menu);
        applyToolbarColor();
        return result;
    }

    private Integer toolbarColor;
    /**
     * Applies only on a change, with nulls compared safely by ObjectUtils.equals. Setting null
     * skips re-tinting, so the previous tint stays on the toolbar.
     */
    protected void setToolbarColor(Integer toolbarColor) {
        if (!ObjectUtils.equals(this.toolbarColor, toolbarColor)) {
            this.toolbarColor = toolbarColor;
            applyToolbarColor();
        }
    }

    private Integer statusBarColor;
    /**
     * Same change check as the toolbar colour. When set, this colour takes precedence over the
     * toolbar colour for the status bar.
     */
    protected void setStatusBarColor(Integer statusBarColor) {
        if (!ObjectUtils.equals(this.statusBarColor, statusBarColor)) {
            this.statusBarColor = statusBarColor;
            applyStatusBarColor();
        }
    }

    private void applyToolbarColor() {
        // A colour set before setContentView is stored here and applied later from
        // onCreatePanelMenu once the toolbar exists.
        if (toolbarColor == null || toolbar == null) return;

        applyStatusBarColor();

        if (toolbar != null) {
            // Menu tinting uses the fixed disabled colour rather than the toolbar colour.
            final int menuColor = AndroidCompat.getColorCompat(this, R.color.sf__disabled);
            ToolbarTinter.tintToolbar(toolbar, toolbarColor, menuColor);

            // set custom drawable that change according to activity tint
            @SuppressWarnings("deprecation")
            Drawable drawable = getResources().getDrawable(R.drawable.sf__ic_arrow_back_white_24dp);
            ViewUtils.tintDrawable(drawable, toolbarColor);
            // getActionBarCompat cannot throw here, because a non-null toolbar means
            // installToolbar already called setSupportActionBar.
            getActionBarCompat().setHomeAsUpIndicator(drawable);
        }
    }

    private void applyStatusBarColor() {
        // Window.setStatusBarColor exists only from Lollipop on; older devices keep the theme's
        // status bar. With statusBarColor null and a toolbar colour set, the toolbar colour is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // an explicit status bar color wins over the toolbar color
            Integer statusBarColor = ArrayUtils.firstNonNull(new Integer[]{this.statusBarColor, toolbarColor});
            if (statusBarColor != null) {
                final Window window = getWindow();
                window.setStatusBarColor(statusBarColor);
            }
        }
    }

    /**
     * The toolbar goes inside the layout's first child, which must be a ViewGroup. Otherwise no
     * toolbar or support action bar is set, and getActionBarCompat will throw.
     */
    private void installToolbar() {
        if (usesToolbar()) {

            final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            if (root == null || root.getChildCount() <= 0) return;

            final View originalView = root.getChildAt(0);
            if (originalView instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) originalView;
                final View toolbarLayout = inflateToolbar(LayoutInflater.from(this), root);

                viewGroup.addView(toolbarLayout, getInsertIndex(viewGroup));

                toolbar = findToolbar(toolbarLayout);
                // hand the toolbar to the compat base class as its action bar
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * In a FrameLayout it is added last so it draws above the other children. Otherwise it becomes
     * the first child, for example the top row of a vertical LinearLayout.
     */
    private int getInsertIndex(ViewGroup viewGroup) {
        if (viewGroup instanceof FrameLayout) return viewGroup.getChildCount();
        return 0;
    }

    protected boolean usesToolbar() {
        return true;
    }

    /**
     * The parent is passed only for layout parameters; attachToRoot is false because
     * installToolbar adds the view itself.
     */
    protected View inflateToolbar(LayoutInflater inflater, ViewGroup collector) {
        return inflater.inflate(getToolbarLayoutId(), collector, false);
    }

    /**
     * Accepts a layout that is itself the Toolbar, or one that contains it under
     * action_bar_toolbar.
     */
    protected Toolbar findToolbar(View toolbarLayout) {
        return toolbarLayout instanceof Toolbar ? (Toolbar) toolbarLayout
                : (Toolbar) toolbarLayout.findViewById(R.id.action_bar_toolbar);
    }

    protected int getToolbarLayoutId() {
        return R.layout.sf__action_bar;
    }

    /**
     * Marked deprecated to steer callers to getActionBarCompat, which returns the support action
     * bar set up from the toolbar.
     */
    @Override @Deprecated public ActionBar getActionBar() {
        return super.getActionBar();
    }

    /**
     * Throws when no support action bar was set, for example when usesToolbar returns false or the
     * content root has no ViewGroup child.
     */
    public android.support.v7.app.ActionBar getActionBarCompat() {
        return Preconditions.checkNotNull(getSupportActionBar());
    }
}
