/*
 * Shows an update-available dialog when a ContextHolder event arrives on the core event bus. The
 * listener is registered in onStart and unregistered in onStop, so events are handled only while
 * the activity is started.
 */
package com.sellerio.lib.activity;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.activity.update.UpdateAvailableDialog;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.model.ContextHolder;

/**
 * UpdateAwareActivity displays the UpdateAvailableDialog whenever an update is available.
 * This class is package local.
 *
 * @see UpdateAvailableDialog
 */
abstract class UpdateAwareActivity extends ToolbarActivity {

    @Override
    protected void onStart() {
        super.onStart();
        CoreManager.getInstance().getEventBus().register(updateListener);
    }

    @Override
    protected void onStop() {
        CoreManager.getInstance().getEventBus().unregister(updateListener);
        super.onStop();
    }

    /**
     * The dialog is looked up by the "update" tag, and the isAdded check keeps repeated events
     * from showing it twice while one is up.
     */
    private final Object updateListener = new Object() {
        @Subscribe
        public void onEvent(ContextHolder contextHolder) {
            UpdateAvailableDialog dialog = UpdateAvailableDialog.getInstance(UpdateAwareActivity.this,
                    "update");
            if (!dialog.isAdded()) {
                dialog.setUpdate(contextHolder.getUpdate());
                dialog.show(getFragmentManager(), "update");
            }
        }
    };
}
