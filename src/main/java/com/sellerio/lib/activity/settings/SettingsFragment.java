/*
 * Builds the settings screen from the sf__settings XML, fills each preference from the session's
 * AppSettings, and writes changes back through change listeners that log to the event logger only
 * when a value actually differs. Preferences are removed when a feature flag is off, no lock
 * screen exists or no update URL is configured. Choosing PIN or PATTERN hands off to
 * SettingsActivity.launchLockSetup and rejects the change, so the activity must later call
 * setLockType to store and display the result. Update checks run through the activity's
 * ProgressHelper, with which the fragment is registered between onStart and onStop, and their
 * outcome arrives as an UpdateEvent in onEvent.
 */
package com.sellerio.lib.activity.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Spinner;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.activity.SettingsActivity;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.SpinnerPreference;
import com.sellerio.lib.androidex.SwitchPreferenceEx;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.Attachment;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.ui.HistoryDurationSpinner;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ValueHolder;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Optional; when null, switches and spinners keep their default look.
     */
    private ThemeColorizer styler;
    /**
     * Assigned in onCreate; every listener below reads it, so none may run before onCreate.
     */
    private AppSettings settings;
    /**
     * Kept so setLockType can update the shown value after lock setup completes.
     */
    private ListPreference lockPreference;

    private final Preference.OnPreferenceChangeListener historyDurationListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is one of the entry values built in onCreate, a duration in milliseconds
            // held as a string.
            long historyDuration = Long.parseLong((String) newValue);
            if (settings.getHistoryDuration() != historyDuration) {
                long oldDuration = settings.getHistoryDuration();
                // Picking the already stored value is ignored, so nothing is logged for it.
                settings.setHistoryDuration(historyDuration);
                CoreManager.getInstance().getEventLogger().logHistoryExpirationChanged(oldDuration, historyDuration, true);
            }
            // Returning true lets the preference store and show the new value.
            return true;
        }
    };

    private final SwitchPreferenceEx.ViewBoundListener switchStyler = new SwitchPreferenceEx.ViewBoundListener() {
        @Override
        public void onViewBound(View view) {
            if (styler != null) {
                // Assumes the bound view is a SwitchCompat; any other view type makes this cast
                // throw.
                SwitchCompat switchCompat = (SwitchCompat) view;
                styler.applySwitchTheme(switchCompat);
            }
        }
    };

    private final SpinnerPreference.SpinnerBoundListener spinnerStyler = new SpinnerPreference.SpinnerBoundListener() {
        @Override
        public void onSpinnerBound(Spinner spinner) {
            if (styler != null) {
                AppCompatSpinner spinnerCompat = (AppCompatSpinner) spinner;
                styler.applySpinnerTheme(spinnerCompat);
            }
        }
    };

    private final Preference.OnPreferenceChangeListener hideMessagesListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch delivers its new state as a Boolean, unboxed here.
            boolean isChecked = (boolean) newValue;
            if (settings.isHideMessages() != isChecked) {
                boolean oldValue = settings.isHideMessages();
                settings.setHideMessages(isChecked);
                CoreManager.getInstance().getEventLogger().logHideSettingChanged(oldValue, isChecked, true);
            }
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener lockTypeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Relies on the list entries being in the same order as LockType, the same assumption
            // onCreate makes with setValueIndex(ordinal).
            int idx = lockPreference.findIndexOfValue((String) newValue);
            LockScreen.LockType lockType = LockScreen.LockType.fromIndex(idx);
            boolean approvedChange;
            switch (lockType) {
                case PIN:
                case PATTERN:
                    // The preference is updated once the lock setup has finished
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    activity.launchLockSetup(lockType);
                    // Returning false keeps the old value visible until setup finishes and
                    // setLockType is called.
                    approvedChange = false;
                    break;
                case NONE:
                    // Turning the lock off clears the stored pattern to an empty string.
                    saveLockType(lockType, "");
                    approvedChange = true;
                    break;
                default:
                    // Any lock type other than PIN, PATTERN or NONE stops here with an exception
                    // instead of being stored.
                    throw new IllegalStateException("unsupported lock type");
            }
            return approvedChange;
        }
    };

    private final Preference.OnPreferenceClickListener checkUpdatesListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CoreManager coreManager = CoreManager.getInstance();
            // This preference is only wired when the update URL is non-null, so the check holds
            // here.
            String updateUrl = Preconditions.checkNotNull(coreManager.getAppConfig().getUpdateUrl()).getValue();
            bolts.Task task = coreManager.getUpdateChecker().createUpdateTask(updateUrl);
            // The result is tagged as UpdateEvent so that onEvent receives it once the task
            // finishes.
            getProgressHelper().prepare(task, new UpdateEvent())
                    .setMessage(R.string.sf__Loading)
                    .setCancelable(true)
                    .execute();
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener autoUpdateListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isChecked = (boolean) newValue;
            settings.setCheckForUpdates(isChecked);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sf__settings);
        CoreManager coreManager = CoreManager.getInstance();
        settings = coreManager.requireSession().getSettings();
        // The entry values are the millisecond durations as strings, index for index with the
        // entries read from R.array.sf__history_duration, so a duration of 3600000 ms is stored as
        // "3600000".
        String[] historyDurations = new String[HistoryDurationSpinner.DURATIONS_MS.length];
        long[] durations = HistoryDurationSpinner.DURATIONS_MS;
        for (int i = 0; i < durations.length; i++) {
            historyDurations[i] = String.valueOf(durations[i]);
        }
        SpinnerPreference historyDurationPreference = (SpinnerPreference) findPreference("history_duration");
        historyDurationPreference.setEntriesFromResource(R.array.sf__history_duration);
        historyDurationPreference.setEntryValues(historyDurations);
        historyDurationPreference.setOnSpinnerBoundListener(spinnerStyler);
        // The stored duration is converted to the same string form so it matches one of the entry
        // values.
        historyDurationPreference.setValue("" + settings.getHistoryDuration());
        historyDurationPreference.setOnPreferenceChangeListener(historyDurationListener);

        SwitchPreferenceEx hideMessagesPreference = (SwitchPreferenceEx) findPreference("hide_messages");
        if (FeatureFlags.hideMessagesSupported) {
            hideMessagesPreference.setChecked(settings.isHideMessages());
            hideMessagesPreference.setOnPreferenceChangeListener(hideMessagesListener);
            hideMessagesPreference.setOnViewBoundListener(switchStyler);
        } else {
            PreferenceCategory chatCategory = (PreferenceCategory) findPreference("chat_category");
            // Without the feature, the switch is removed from its category rather than shown
            // disabled.
            chatCategory.removePreference(hideMessagesPreference);
        }

        lockPreference = (ListPreference) findPreference("app_lock");
        // The lock option exists only when the core provides a lock screen.
        if (coreManager.getLockScreen() != null) {
            int lockTypeIndex = settings.getAppLockType().ordinal();
            lockPreference.setValueIndex(lockTypeIndex);
            lockPreference.setOnPreferenceChangeListener(lockTypeListener);
        } else {
            PreferenceScreen rootScreen = getPreferenceScreen();
            rootScreen.removePreference(lockPreference);
        }

        ValueHolder<String> updateUrl = coreManager.getAppConfig().getUpdateUrl();
        // The whole update category goes away if the feature is off or no update URL is
        // configured.
        if (!FeatureFlags.updateCheckSupported || updateUrl == null) {
            PreferenceCategory updateCategory = (PreferenceCategory) findPreference("update_category");
            PreferenceScreen rootScreen = getPreferenceScreen();
            rootScreen.removePreference(updateCategory);
        } else {
            Preference checkUpdatesPreference = findPreference("check_for_updates");
            checkUpdatesPreference.setOnPreferenceClickListener(checkUpdatesListener);

            SwitchPreferenceEx autoCheckPreference = (SwitchPreferenceEx) findPreference("auto_check_for_updates");
            autoCheckPreference.setChecked(settings.isCheckForUpdates());
            autoCheckPreference.setOnPreferenceChangeListener(autoUpdateListener);
            autoCheckPreference.setOnViewBoundListener(switchStyler);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the fragment with the activity's ProgressHelper while it is visible, so task
        // results can reach onEvent.
        getProgressHelper().begin(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring onStart.
        getProgressHelper().end(this);
        super.onStop();
    }

    public void setStyler(ThemeColorizer styler) {
        this.styler = styler;
    }

    private ProgressHelper getProgressHelper() {
        // Requires the host activity to be a SettingsActivity; any other host makes this cast
        // throw.
        return ((SettingsActivity) getActivity()).requireProgressHelper();
    }

    /**
     * Called by the host once PIN or PATTERN setup completes, to store the new type and pattern.
     */
    public void setLockType(LockScreen.LockType lockType, String pattern) {
        saveLockType(lockType, pattern);
        // Update the shown value without triggering the change listener
        lockPreference.setOnPreferenceChangeListener(null);
        lockPreference.setValueIndex(lockType.ordinal());
        lockPreference.setOnPreferenceChangeListener(lockTypeListener);
    }

    private void saveLockType(LockScreen.LockType lockType, String pattern) {
        Preconditions.checkNotNull(lockType);
        // The type change is logged only when the type differs, but the pattern is always written,
        // so picking PIN again with a new PIN still saves it.
        if (settings.getAppLockType() != lockType) {
            LockScreen.LockType oldType = settings.getAppLockType();
            settings.setAppLockType(lockType);
            CoreManager.getInstance().getEventLogger().logAppLockChanged(oldType, lockType);
        }
        settings.setAppLockPattern(pattern);
    }

    @Subscribe
    public void onEvent(UpdateEvent event) {
        if (event.isSucceeded()) {
            Attachment attachment = event.getResult();
            // A successful check with no attachment, or one that is not newer, counts as no
            // update.
            boolean hasUpdate = attachment != null && CoreManager.getInstance()
                    .getUpdateChecker().isNewerVersion(attachment);
            // When an update is found, nothing is shown from here.
            if (!hasUpdate) {
                ActivityNavigator.showMessage(getActivity(),
                        R.string.sf__settings_no_updates_available);
            }
        } else if (event.hasError()) {
            // If the event neither succeeded nor has an error, nothing is shown.
            event.printError();
            ActivityNavigator.showError(getActivity());
        }
    }

    private static class UpdateEvent extends TaskResult<Attachment> {}
}
