/*
 * Drives a custom action bar title that shows the chat state's title and an online or offline
 * indicator from the presence tracker. create inflates the layout and wraps it. startListening
 * registers on the core event bus and then refreshes both parts at once, so the view is current
 * before any event arrives. While registered, presence events refresh the indicators and settings
 * events refresh the title. stopListening unregisters and should pair with each startListening.
 */
package com.sellerio.lib.activity.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.UserSession;
import com.sellerio.lib.model.PairedStatusRequest;
import com.sellerio.lib.model.SettingsChangedEvent;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.ViewUtils;

public class ActionBarTitle extends ViewWrapper<ViewGroup> {
    private final EventBus eventBus;
    private final View offlineIndicator;
    private final View onlineIndicator;
    private final TextView titleLabel;

    private ActionBarTitle(ViewGroup view) {
        super(view);

        this.eventBus = CoreManager.getInstance().getEventBus();
        this.onlineIndicator = view.findViewById(R.id.status_online);
        this.offlineIndicator = view.findViewById(R.id.status_offline);
        this.titleLabel = (TextView) view.findViewById(R.id.title_label);
    }

    public static ActionBarTitle create(Context context) {
        ViewGroup view = (ViewGroup) ViewGroup.inflate(context, R.layout.sf__main_actionbar_title, null);
        return new ActionBarTitle(view);
    }

    public void startListening() {
        eventBus.register(this);

        updateStatus();
        updateTitle();
    }

    public void stopListening() {
        eventBus.unregister(this);
    }

    /**
     * Exactly one of the two indicators is visible: online when the tracker reports online,
     * offline otherwise.
     */
    private void updateStatus() {
        CoreManager coreManager = CoreManager.getInstance();
        boolean syncing = coreManager.getPresenceTracker().isOnline();
        ViewUtils.setVisible(onlineIndicator, syncing);
        ViewUtils.setVisible(offlineIndicator, !syncing);
    }

    private void updateTitle() {
        CoreManager coreManager = CoreManager.getInstance();
        CharSequence title = coreManager.getChatState().getTitle();
        titleLabel.setText(title);
    }

    @Subscribe
    public void onEvent(PairedStatusRequest event) {
        CoreManager coreManager = CoreManager.getInstance();
        // Only status changes for the current session's own jid update the indicators.
        // The session is read once: a sign-out on another thread may clear it meanwhile.
        UserSession session = coreManager.getSession();
        if (session != null && event.getId().equals(session.getJid()) && event.hasDifferentState()) {
            updateStatus();
        }
    }

    @Subscribe
    public void onEvent(SettingsChangedEvent event) {
        // Either a name change or a title change re-reads the title; other settings changes leave
        // it as is.
        if (event.isNameChanged() || event.isTitleChanged()) {
            updateTitle();
        }
    }
}
