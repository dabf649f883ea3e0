/*
 * Shows two swipeable tabs, contacts and groups, through a ViewPager bound to the toolbar's
 * TabLayout. setupContent builds the custom action-bar title, the pager adapter and the tab
 * binding. The title listens only between onContentShown and onContentHidden, and setAccount tints
 * the toolbar and tabs with the account's primary color.
 */
package com.sellerio.lib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.AddContactFragment2;
import com.sellerio.lib.activity.favorites.ActionBarTitle;
import com.sellerio.lib.activity.group.GroupsFragment;
import com.sellerio.lib.androidex.RecyclerListFragment;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;

public class ContactsActivity extends AuthenticatedActivity {

    /**
     * Only its length is used, as the page count. getPageTitle and getItem handle positions 0 and
     * 1 only, so its length must stay in step with those switches.
     */
    public static int[] tabPositions = new int[] {
        0, 1
    };

    private TabLayout tabLayout;
    private ActionBarTitle actionBarTitle;

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__action_bar_with_tabs;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        setContentView(R.layout.sf__contacts_activity);

        ActionBar actionBar = this.getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        this.actionBarTitle = ActionBarTitle.create(this);
        // The standard title is switched off and this custom view is shown in its place.
        actionBar.setCustomView(this.actionBarTitle.getView());

        FragmentManager fragmentManager = getFragmentManager();

        ContactsPagerAdapter pagerAdapter = new ContactsPagerAdapter(fragmentManager, this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates the tabs from the adapter's page count and titles.
        this.tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        this.actionBarTitle.startListening();
    }

    @Override
    protected void onContentHidden() {
        // Listening stops before super, mirroring onContentShown, which starts it after super.
        this.actionBarTitle.stopListening();
        super.onContentHidden();
    }

    @Override
    protected void setAccount(ThemeColorizer account) {
        super.setAccount(account);

        int color = account.getPrimaryColor();
        setToolbarColor(color);
        this.tabLayout.setSelectedTabIndicatorColor(color);
        int inactiveColor = AndroidCompat.getColorCompat(this, R.color.sf__neutral);
        // Unselected tabs use the neutral color and the selected tab uses the primary color.
        this.tabLayout.setTabTextColors(inactiveColor, color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity rather than just finishing this one.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private class ContactsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        private final Context context;

        public ContactsPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);

            this.context = Preconditions.checkNotNull(context);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = this.context.getString(R.string.sf__contacts_title);
                    break;
                case 1:
                    title = this.context.getString(R.string.sf__groups_title);
                    break;
                default:
                    throw new RuntimeException("invalid fragment index");
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // -1 equals PagerAdapter.POSITION_UNCHANGED, so existing pages keep their positions
            // when the data set changes.
            return -1;
        }

        @Override
        public Fragment getItem(int position) {
            RecyclerListFragment fragment;
            switch(position) {
                case 0:
                    fragment = new AddContactFragment2();
                    break;
                case 1:
                    fragment = new GroupsFragment();
                    break;
                default:
                    throw new RuntimeException("invalid fragment index");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return ContactsActivity.tabPositions.length;
        }
    }
}
