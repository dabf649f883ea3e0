package com.sellerio.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.activity.lock.DeviceLockedDialog;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.model.EmptyRecordK;
import com.sellerio.lib.model.EmptyRecordC;
import com.sellerio.sdk.utils.Preconditions;

/**
 * AuthenticatedActivity is the base class of activities which require a signed-in account.
 * Without one, the login screen is started instead.
 */
public class AuthenticatedActivity extends LifecycleActivity {

    /**
     * Set from the session when content is shown and on each AccountChangedEvent; never null once
     * set.
     */
    private ThemeColorizer account;

    public AuthenticatedActivity() {
        setToolbarColor((Integer) null);
    }

    /**
     * Whether the login screen should receive this activity's {@link Intent} to return to it.
     *
     * @return true to pass the intent, false otherwise
     */
    protected boolean shouldRedirectAfterLogin() {
        return false;
    }

    /**
     * Starts the login screen instead of this activity when no account is signed in.
     *
     * @param savedState   saved state bundle passed into onCreate()
     * @return true if the request may proceed successfully, false otherwise
     * @see LifecycleActivity#canProceed(Bundle savedState)
     */
    @Override
    protected boolean canProceed(Bundle savedState) {
        // Without an authenticated session, the key store is unlocked, the task is cleared and
        // replaced by the login screen, and this activity finishes before any content is created.
        CoreManager sellerio = CoreManager.getInstance();
        if (!sellerio.getSessionManager().tryRestoreSession()) {
            sellerio.getAccountStore().setLocked(false);
            Intent i = new Intent(this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The current intent is passed along only when requested, so login can return here.
            if (shouldRedirectAfterLogin()) i.putExtra("REDIRECT_INTENT", getIntent());
            startActivity(i);
            finish();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivated() {
        super.onActivated();

        CoreManager sellerio = CoreManager.getInstance();
        LockScreen lock = sellerio.getLockScreen();
        if (lock != null) promptFlavorAction(lock);
        else sellerio.startSync();
    }

    private void promptFlavorAction(LockScreen lock) {
        CoreManager sellerio = CoreManager.getInstance();
        // The lock screen starts only after a return from the background or when the lock reports
        // unlocked, and only if both a lock type and a pattern are configured.
        if (sellerio.getActivityTracker().wasInBackground() || lock.isUnlocked()) {
            AppSettings settings = sellerio.requireSession().getSettings();
            LockScreen.LockType lockType = settings.getAppLockType();
            String appLockPattern = settings.getAppLockPattern();
            if (lockType != LockScreen.LockType.NONE && !TextUtils.isEmpty(appLockPattern)) {
                lock.startLockForResult(this, lockType, appLockPattern, RequestCodes.LOCK_SCREEN);
            }
        }

        // LockScreenImpl passes compare screens by itself while isUnlocked() is true, so the flag
        // stays false here and the lock screen asks.
        if (!lock.isUnlocked()) {
            sellerio.startSync();
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.LOCK_SCREEN) {
            CoreManager sellerio = CoreManager.getInstance();
            // The flag is cleared whatever the lock screen returned.
            sellerio.requireLockScreen().setUnlocked(false);
            if (resultCode == RESULT_OK) {
                sellerio.startSync();
            } else {
                // lock screen was not passed, put the app into the background
                moveTaskToBack(true);
            }
        } else super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();

        CoreManager sellerio = CoreManager.getInstance();
        // Registered only while content is shown and unregistered in onContentHidden, so the
        // lock dialog appears only over shown content.
        sellerio.getEventBus().register(busListener);
        setAccount(sellerio.requireSession().getColorizer());
        if (sellerio.getAccountStore().isLocked()) {
            showDeviceLockedDialog();
        }
    }

    @Override
    protected void onContentHidden() {
        CoreManager.getInstance().getEventBus().unregister(busListener);
        super.onContentHidden();
    }

    private final Object busListener = new Object() {
        @Subscribe
        public void onEvent(EmptyRecordC event) {
            showDeviceLockedDialog();
        }

        @Subscribe
        public void onEvent(EmptyRecordK event) {
            ThemeColorizer colorizer = CoreManager.getInstance().requireSession().getColorizer();
            setAccount(colorizer);
        }
    };

    protected void setAccount(final ThemeColorizer account) {
        this.account = Preconditions.checkNotNull(account);
    }

    private void showDeviceLockedDialog() {
        // The fixed tag lets an existing dialog be reused, so repeated lock events show it once.
        DeviceLockedDialog lock = DeviceLockedDialog.getOrCreate(this,
                "lock-device");
        if (!lock.isAdded()) {
            lock.show(getFragmentManager(),
                    "lock-device");
        }
    }
}
