/*
 * Hosts the favorites list fragment and wires a search view, a custom action-bar title, a contacts
 * button and the main options menu around it. setupContent inflates the layout and stores the
 * views and the fragment in fields. setAccount, menu building and back handling all read those
 * fields, so they rely on setupContent having run first. Logout unregisters the device token and
 * then signs out as one task run through ProgressHelper, and the LogoutResult handler on the event
 * bus finishes the flow. Event-bus registration, ProgressHelper and the title presenter are active
 * only between onContentShown and onContentHidden.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import bolts.Continuation;
import bolts.Task;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.activity.favorites.ActionBarTitle;
import com.sellerio.lib.activity.favorites.FavoritesBaseFragment;
import com.sellerio.lib.activity.favorites.FavoritesFilterListener;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.ChatNotifier;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.SessionManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.model.ReadReceiptRequest;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;
import com.sellerio.sdk.backend.exception.CommunicationException;

/**
 * Shows the favorites list with search and the main menu.
 */
public class FavoritesActivity extends AuthenticatedActivity {
    /**
     * Action-bar title view. Its startListening and stopListening calls are paired in
     * onContentShown and onContentHidden.
     */
    private ActionBarTitle presenter;
    private MaterialSearchView searchView;
    private FloatingActionButton contactsButton;
    /**
     * Runs the logout task behind a progress message. begin and end bind it to this activity while
     * content is shown.
     */
    private ProgressHelper asyncManager;
    /**
     * Found in the layout rather than created here. The search item that opens the search view is
     * added only when this fragment implements FavoritesFilterListener.
     */
    private FavoritesBaseFragment favoritesFragment;
    private final View.OnClickListener contactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContacts();
        }
    };
    private final MaterialSearchView.OnQueryTextListener searchQueryListener = new MaterialSearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit unhandled here, because filtering already happens on
            // every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            ((FavoritesFilterListener) favoritesFragment).onQuery(query);
            return false;
        }
    };
    private final MaterialSearchView.SearchViewListener searchViewListener = new MaterialSearchView.SearchViewListener() {
        @Override
        public void onSearchViewShown() {
        }

        @Override
        public void onSearchViewClosed() {
            // Closing search sends a null query so the fragment drops its filter. Here the cast is
            // guarded by instanceof.
            if(favoritesFragment instanceof FavoritesFilterListener){
                ((FavoritesFilterListener) favoritesFragment).onQuery(null);
            }
        }
    };

    @Override
    protected void setupContent(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.sf__favorites_activity);

        asyncManager = new ProgressHelper(this);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(searchQueryListener);
        searchView.setOnSearchViewListener(searchViewListener);
        // Applies the default primary tint and text size. setAccount later re-tints the same
        // buttons with the account's color.
        setupSearchView(searchView);

        // The action bar comes from the layout named in getToolbarLayoutId. checkNotNull stops
        // here if none was set up.
        android.support.v7.app.ActionBar actionBar = Preconditions.checkNotNull(getSupportActionBar());
        actionBar.setHomeButtonEnabled(true);
        // The built-in title is hidden and the presenter's view is shown as the custom view
        // instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        presenter = ActionBarTitle.create(this);
        actionBar.setCustomView(presenter.getView());

        contactsButton = (FloatingActionButton) findViewById(R.id.contacts_button);
        contactsButton.setOnClickListener(contactsClickListener);

        // Uses the framework FragmentManager, so the fragment is looked up from the inflated
        // layout by id.
        favoritesFragment = (FavoritesBaseFragment) getFragmentManager().findFragmentById(R.id.favorites_list_fragment);
    }

    @Override
    protected void setAccount(ThemeColorizer colorizer) {
        super.setAccount(colorizer);
        @ColorInt int primaryColor = colorizer.getPrimaryColor();
        setToolbarColor(primaryColor);

        // The casts to ImageButton assume these ids resolve to image buttons inside the search
        // view's layout.
        View upBtn = searchView.findViewById(R.id.action_up_btn);
        Drawable upBtnDrawable = ((ImageButton) upBtn).getDrawable();
        ViewUtils.tintDrawable(upBtnDrawable, primaryColor);
        View emptyBtn = searchView.findViewById(R.id.action_empty_btn);
        Drawable emptyBtnDrawable = ((ImageButton) emptyBtn).getDrawable();
        ViewUtils.tintDrawable(emptyBtnDrawable, primaryColor);

        // The button uses the secondary color at rest and the secondary shade when pressed.
        @ColorInt int contactsPrimaryColor = colorizer.getSecondaryColor();
        contactsButton.setColorNormal(contactsPrimaryColor);
        @ColorInt int contactsPressedColor = colorizer.getSecondaryShade();
        contactsButton.setColorPressed(contactsPressedColor);

        // The empty-state view is themed with the same colorizer so it matches the toolbar.
        favoritesFragment.getEmptyStateView().setTheme(colorizer);
    }

    private void setupSearchView(MaterialSearchView searchView) {
        //setup search view
        int color = AndroidCompat.getColorCompat(this, R.color.sf__primary);
        View upBtn = searchView.findViewById(R.id.action_up_btn);
        ((ImageButton) upBtn).setColorFilter(color);
        View emptyBtn = searchView.findViewById(R.id.action_empty_btn);
        ((ImageButton) emptyBtn).setColorFilter(color);

        Resources res = getResources();
        // getDimensionPixelSize already returns pixels, so the size is set with COMPLEX_UNIT_PX.
        // Passing it as sp would scale it a second time: a value of 36 px would grow again by the
        // font scale.
        float textSize = res.getDimensionPixelSize(R.dimen.sf__text_size_large);
        EditText editText = (EditText) searchView.findViewById(R.id.searchTextView);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // No editor action key is offered, since submit does nothing and the filter updates per
        // keystroke.
        editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__action_bar_with_search;
    }

    @Override
    protected void tearDownContent() {
        // Adds nothing to the base teardown.
        super.tearDownContent();
    }

    @Override
    public boolean populateOptionsMenu(Menu menu) {

        // Search is offered only when the fragment can filter.
        if (favoritesFragment instanceof FavoritesFilterListener) {
            new MenuItemBuilder(menu)
                    .withId(R.id.sf__menu_action_search)
                    .withTitle(R.string.sf__menu_search)
                    .withIcon(R.drawable.sf__ic_search_white_24dp)
                    .showAsAction()
                    .build();
        }

        // New message opens contacts, the same target as the floating button.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_new_message)
                .withTitle(R.string.sf__menu_new_message)
                .withIcon(R.drawable.sf__ic_create_white_24dp)
                .showAsAction()
                .build();

        // The remaining items are built without an icon or showAsAction.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_profile)
                .withTitle(R.string.sf__menu_profile)
                .build();
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_settings)
                .withTitle(R.string.sf__settings)
                .build();
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_about)
                .withTitle(R.string.sf__menu_about)
                .build();
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_logout)
                .withTitle(R.string.sf__menu_logout)
                .build();

        // The base class can still add or adjust items after these.
        return super.populateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true, and only ids matched by none of the branches fall through to super.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.sf__menu_action_logout) {
            confirmLogout();
        } else if (id == R.id.sf__menu_action_settings) {
            openSettings();
        } else if (id == R.id.sf__menu_action_profile) {
            openMyAccount();
        } else if (id == R.id.sf__menu_action_about) {
            openAbout();
        } else if (id == R.id.sf__menu_action_new_message) {
            openContacts();
        } else if (id == R.id.sf__menu_action_search) {
            openSearch();
        } else {
            switch (id) {
                // The home button opens the options menu instead of navigating up.
                case android.R.id.home:
                    openOptionsMenu();
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    private void openSearch() {
        searchView.showSearch();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Back is handled in order: an open search closes first, then the fragment may consume it.
        // Either case returns true without calling super.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView.isSearchOpen()) {
                searchView.closeSearch();
                return handled;
            }
            if (favoritesFragment.consumeBack()) {
                return handled;
            }
            // Only when FeatureFlags.embedded is false and this activity is its task's root is the
            // home screen started. Even then the key still goes on to super below.
            if (!FeatureFlags.embedded) {
                if (isTaskRoot()) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void openContacts() {
        startActivity(new Intent(this, ContactsActivity.class));
    }

    private void confirmLogout() {
        // Nothing happens unless the user accepts the decision dialog.
        Dialogs.showDecisionDialog(this, R.string.sf__favorites_logout_confirm, new Dialogs.DecisionDialogListener() {
            @Override
            public void onAccepted() {
                final SessionManager sessionManager = CoreManager.getInstance().getSessionManager();
                // onSuccessTask runs signOut only after unregistering succeeds. If unregistering
                // fails, signOut is skipped and the chained task carries that failure.
                Task<Void> task = sessionManager.unregisterDeviceTokenAsync().onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return sessionManager.signOut(false);
                    }
                });

                // The task cannot be cancelled from the progress message. LogoutResult is the type
                // the onEvent handler below subscribes to.
                asyncManager.prepare(task, new LogoutResult())
                        .setCancelable(false)
                        .setMessage(R.string.sf__Loading)
                        .execute();
            }
        });
    }

    @Subscribe
    public void onEvent(final LogoutResult result) {
        // A successful result sends the user to the login screen and finishes this activity. An error
        // is routed by type: network and communication failures go to one navigator call, every
        // other exception to the other.
        if (result.isSucceeded()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (result.hasError()) {
            Exception e = result.getError();
            if (e instanceof NetworkException || e instanceof CommunicationException) {
                ActivityNavigator.showNetworkError(this);
            } else {
                ActivityNavigator.showError(this);
            }
        }
    }

    @Subscribe
    public void onEvent(ReadReceiptRequest readReceiptRequest) {
        // Read receipt requests arriving on the bus while content is shown are marked delivered.
        readReceiptRequest.markDelivered();
    }

    /**
     * An empty subclass that gives the logout outcome its own type, so the event bus can route it
     * to the matching handler.
     */
    private static class LogoutResult extends TaskResult<Void> {
    }

    private void openMyAccount() {
        startActivity(new Intent(this, MyAccountActivity.class));
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // super runs first here, and onContentHidden calls super last, so the base class wraps
        // this activity's setup and teardown.
        CoreManager coreManager = CoreManager.getInstance();
        // Event bus registration and asyncManager.begin are paired with the unregister and end
        // calls in onContentHidden.
        coreManager.getEventBus().register(this);
        asyncManager.begin(this);
        ChatNotifier chatNotifier = coreManager.getChatNotifier();
        // Showing favorites clears both pending favorites and chats notifications.
        chatNotifier.cancelFavoritesNotification();
        chatNotifier.cancelChatsNotification();

        // Started last, so it is the first thing stopped in onContentHidden.
        presenter.startListening();
    }

    /**
     * Undoes onContentShown in reverse order: the presenter, which started listening last,
     * stops first.
     */
    @Override
    protected void onContentHidden() {
        presenter.stopListening();
        asyncManager.end(this);
        CoreManager.getInstance().getEventBus().unregister(this);
        super.onContentHidden();
    }
}
