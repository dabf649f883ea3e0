/*
 * Binds a chat's per-contact settings, the history duration spinner and the hide-messages switch,
 * to a Chat object and saves the user's changes. setContact pushes stored values into the widgets
 * with switch events suppressed, so only real user input reaches the two change listeners. Each
 * listener updates the in-memory Chat, writes both settings columns on the core executor, logs the
 * old and new values, and notifies the optional SettingsListener. The hide-messages row is hidden
 * entirely when its feature flag is off.
 */
package com.sellerio.lib.activity.contacts;

import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.sellerio.lib.R;
import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.ui.CheckedListener;
import com.sellerio.lib.ui.HistoryDurationSpinner;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.sdk.utils.Preconditions;

public class ContactSettingsHolder extends ViewWrapper<View> {
    private final SwitchCompat hideMessagesSwitch;
    private final HistoryDurationSpinner historyDurationHolder;
    private Chat contact;
    private SettingsListener listener;

    public ContactSettingsHolder(View view) {
        super(view);

        hideMessagesSwitch = (SwitchCompat) view.findViewById(R.id.hide_messages_switch);
        hideMessagesSwitch.setOnCheckedChangeListener(hideMessagesListener);
        if (!FeatureFlags.hideMessagesEnabled) {
            // The switch still exists and keeps its listener; only its row is hidden.
            view.findViewById(R.id.hide_messages_row).setVisibility(View.GONE);
        }

        AppCompatSpinner spinner = (AppCompatSpinner) view.findViewById(R.id.history_duration_spinner);
        historyDurationHolder = new HistoryDurationSpinner(spinner);
        historyDurationHolder.setListener(historyDurationListener);
    }

    public void attachSettings(ThemeColorizer contactsFilter) {
        contactsFilter.applySwitchTheme(hideMessagesSwitch);
        contactsFilter.applySpinnerTheme(historyDurationHolder.getView());
    }

    public void setContact(Chat contact) {
        this.contact = contact;
        // A null contact is stored but binds nothing, and both change listeners then ignore input.
        if (contact != null) {
            bindContact(contact);
        }
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    private void bindContact(Chat contact) {
        long historyDuration = contact.getHistoryDuration();
        historyDurationHolder.setDuration(historyDuration);
        if (FeatureFlags.hideMessagesEnabled) {
            boolean hideMessagesChecked = contact.isHideMessagesEnabled();
            // Ignoring events around setChecked keeps this programmatic update from being treated
            // as a user change and saved again.
            hideMessagesListener.setIgnoreEvents(true);
            hideMessagesSwitch.setChecked(hideMessagesChecked);
            hideMessagesListener.setIgnoreEvents(false);
        }
    }

    private void saveHistoryDuration() {
        final CoreManager coreManager = CoreManager.getInstance();
        // Captured before posting, so the background write uses the chat set at this moment even
        // if setContact runs again before it executes.
        final Chat chat = Preconditions.checkNotNull(contact);
        coreManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Both columns are written together, which is why the duration and hide-messages
                // listeners can share this one method.
                coreManager.getChatDao().updateColumns(chat, "history_duration", "hide_messages");
            }
        });
    }

    public interface SettingsListener {
        void onHistoryDurationChanged(long newDuration);

        void onHideMessagesChanged(boolean newSetting);
    }

    private final HistoryDurationSpinner.OnDurationChangedListener historyDurationListener = new HistoryDurationSpinner.OnDurationChangedListener() {
        @Override
        public void onDurationChanged(long duration) {
            if (contact != null) {
                Long oldDuration = contact.historyDuration;
                // A null stored duration counts as a change: going from null to 7 saves and logs,
                // while 7 to 7 does nothing.
                if (oldDuration == null || !oldDuration.equals(duration)) {
                    contact.historyDuration = duration;
                    saveHistoryDuration();

                    CoreManager coreManager = CoreManager.getInstance();
                    coreManager.getEventLogger().logHistoryExpirationChanged(oldDuration, duration, false);

                    if (listener != null) {
                        listener.onHistoryDurationChanged(duration);
                    }
                }
            }
        }
    };

    private final CheckedListener hideMessagesListener = new CheckedListener() {
        @Override
        protected void onUserChecked(boolean checked) {
            if (contact != null) {
                // Same rule as for the duration: an unset or different value is saved, and an
                // equal value is skipped.
                if (contact.hideMessages == null || contact.hideMessages != checked) {
                    Boolean oldValue = contact.hideMessages;
                    contact.hideMessages = checked;
                    saveHistoryDuration();

                    CoreManager coreManager = CoreManager.getInstance();
                    coreManager.getEventLogger().logHideSettingChanged(oldValue, Boolean.valueOf(checked), false);

                    if (listener != null) {
                        listener.onHideMessagesChanged(checked);
                    }
                }
            }
        }
    };
}
