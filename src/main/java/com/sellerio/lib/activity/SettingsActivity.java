/*
 * Hosts the settings fragment and tints the toolbar with the account's theme colours. It runs the
 * pattern or PIN lock setup through the core LockScreen and passes the confirmed secret back to
 * the fragment. Request codes encode the lock type, so launchLockSetup and handleActivityResult
 * map between the two with a pair of inverse helpers.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.settings.SettingsFragment;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.sdk.utils.Preconditions;

public class SettingsActivity extends AuthenticatedActivity {

    private SettingsFragment settingsFragment;
    private ProgressHelper helper;

    /**
     * Finds the fragment declared in the layout. setAccount and handleActivityResult both use it,
     * so they depend on this having run.
     */
    @Override public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        setContentView(R.layout.sf__settings_activity);

        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);

        android.support.v7.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setTitle(R.string.sf__settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        helper = new ProgressHelper(this);
    }

    /**
     * Applies the account's primary colour to the toolbar, which through ToolbarActivity also sets
     * the status bar, and passes the same colorizer to the fragment.
     */
    @Override protected void setAccount(ThemeColorizer colorizer) {
        super.setAccount(colorizer);

        setToolbarColor(colorizer.getPrimaryColor());

        settingsFragment.setStyler(colorizer);
    }

    /**
     * Throws if called before setupContent has created the helper.
     */
    public ProgressHelper requireProgressHelper() {
        return Preconditions.checkNotNull(helper);
    }

    @Override
    protected void prepareStart() {
        super.prepareStart();



    }

    /**
     * The request code chosen for the type is what lets handleActivityResult recover the type
     * later.
     */
    public void launchLockSetup(LockScreen.LockType type) {
        CoreManager.getInstance().requireLockScreen().showLock(this, type, requestCodeFor(type));
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        // Only the two lock request codes are handled, and only successful results; a cancelled
        // setup leaves the fragment's lock settings untouched.
        if (requestCode == RequestCodes.PATTERN_LOCK || requestCode == RequestCodes.PIN_LOCK) {
            if (resultCode == RESULT_OK) {
                final LockScreen config = CoreManager.getInstance().requireLockScreen();
                final LockScreen.LockType type = lockTypeFor(requestCode);
                // The lock screen component decides how the secret is stored in the result intent;
                // this class only passes it on with its type.
                final String pin = config.extractSecret(type, data);
                settingsFragment.setLockType(type, pin);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inverse of lockTypeFor. PIN maps to PIN_LOCK and back to PIN; any other type throws.
     */
    private static int requestCodeFor(LockScreen.LockType type) {
        switch (type) {
            case PATTERN:
                return RequestCodes.PATTERN_LOCK;
            case PIN:
                return RequestCodes.PIN_LOCK;
            default:
                throw new IllegalArgumentException("invalid lock type: " + type);
        }
    }

    /**
     * Callers pass only the two lock codes, which are checked first in handleActivityResult, so
     * the throw is reached only through a new caller.
     */
    private static LockScreen.LockType lockTypeFor(int requestCode) {
        if (requestCode == RequestCodes.PATTERN_LOCK) {
            return LockScreen.LockType.PATTERN;
        } else if (requestCode == RequestCodes.PIN_LOCK) {
            return LockScreen.LockType.PIN;
        } else {
            throw new IllegalArgumentException("invalid request code");
        }
    }
}
