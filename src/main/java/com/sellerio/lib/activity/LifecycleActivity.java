package com.sellerio.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.sellerio.lib.util.CancellableTask;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;

import bolts.Continuation;
import bolts.Task;

/**
 * Drives content through three stages on top of the platform lifecycle: created once the optional
 * restore task finishes, shown while started, and active while resumed and shown. Each stage is
 * undone in reverse order.
 */
public class LifecycleActivity extends UpdateAwareActivity {

    /**
     * Bundle received in onCreate. It is kept so it can be replayed into restoreState later and
     * copied on save while no content exists.
     */
    private Bundle savedState;
    private boolean started = false;
    private boolean restored = false;
    private boolean resumed = false;
    private boolean contentCreated = false;
    private boolean contentShown = false;
    private boolean active = false;

    private CancellableTask<Void> startupTask = null;
    private CancellableTask<Void> restoreTask = null;

    /**
     * Set in onCreate so the saved state is applied at most once, by the first showContent.
     */
    private boolean pendingRestore = false;
    /**
     * Results that arrive before content is shown. showContent replays them in arrival order and
     * then clears the list.
     */
    private final ArrayList<PendingResult> pendingResults = new ArrayList<>();

    /**
     * Indicates whether the activity may interact with or show to the user.
     * @return true if active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Check whether the activity can proceed.
     * @param savedState saved state passed into onCreate()
     * @return true to proceed, false if a different activity was started to proceed instead
     */
    protected boolean canProceed(final Bundle savedState) {
        return true;
    }

    private static class PendingResult {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public PendingResult(final int requestCode, final int resultCode, final Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Sets an asynchronous task to run before showing our activity content. The content is
     * shown only after the {@code startupTask} succeeds, at which point any preserved data
     * is restored.
     * @param startupTask a cancellable task
     */
    public void setStartupTask(final CancellableTask<Void> startupTask) {
        // The startup task may be set only once, and only before content is shown.
        Preconditions.checkState(!contentShown);
        Preconditions.checkState(this.startupTask == null);

        this.startupTask = Preconditions.checkNotNull(startupTask);
    }

    /**
     * Query whether the latest configuration change was initiated by the system or the user.
     * @return true if this is most likely the result of a configuration change, false otherwise
     */
    public boolean isChangingConfiguration() {
        // True only when a previous saveState wrote the flag; a fresh launch has no bundle and
        // yields false.
        return savedState != null && savedState.getBoolean("is-changing-configuration");
    }

    @Deprecated
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        this.pendingRestore = true;

        // When a subclass sends the user elsewhere, the base is created without state and no
        // content is ever created.
        if (!canProceed(savedInstanceState)) {
            super.onCreate(null);
            return;
        }

        super.onCreate(savedInstanceState);
        this.restored = true;

        // A faulted restore task rethrows its error from the continuation; a cancelled one leaves
        // the content uncreated.
        if (shouldRestore(savedInstanceState)) {
            if (restoreTask != null) {
                restoreTask.getTask().continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            throw task.getError();
                        } else if (!task.isCancelled()) {
                            restore();
                        }

                        return null;
                    }
                });
            } else restore();
        }
    }

    /**
     * Indicates whether to restore the activity state and check whether everything is
     * alright to continue (device locked, etc.)
     * @param savedInstanceState the saved instance state bundle
     * @return true to check and restore, false otherwise
     */
    protected boolean shouldRestore(final Bundle savedInstanceState) {
        return true;
    }

    private void restore() {
        if (shouldInitialize()) {
            // Content is created right away but only becomes ready once the startup task succeeds.
            // A fault rethrows, and a cancel never dispatches ready.
            initContent(savedState);

            if (startupTask != null) {
                startupTask.getTask().continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            throw task.getError();
                        } else if (!task.isCancelled()) {
                            dispatchReady();
                        }

                        return null;
                    }
                });
            } else dispatchReady();
        }
    }

    /**
     * Whether to continue initializing the activity after restoring.
     * Subclasses may use this method to implement additional conditions
     * that must be met before the activity can function properly.
     * @return true to continue activity initialization, false otherwise
     */
    protected boolean shouldInitialize() {
        return true;
    }

    /**
     * Shows the content and activates the activity if it is already started or resumed.
     */
    private void dispatchReady() {
        // onStart or onResume may already have run while tasks were pending, so ready showing and
        // activation are caught up here. The flag checks keep this from repeating what those
        // callbacks already did.
        prepareStart();
        if (started && !contentShown) {
            showContent();
            if (savedState != null) restoreState(savedState);
        }
        if (resumed && !active) resumeActive();
    }

    /**
     * This method is called just before the content is shown once the activity is ready.
     *
     * @see #onStart()
     */
    protected void prepareStart() {
        // no-op by default
    }

    @Deprecated
    @Override
    protected final void onDestroy() {
        for (CancellableTask startupTask : new CancellableTask[] { restoreTask, startupTask }) {
            if (startupTask != null && !startupTask.isCancelled()) {
                startupTask.cancel();
            }
        }

        if (contentCreated) {
            destroyContent();
        }

        super.onDestroy();
        restored = false;
    }

    @Deprecated
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Before content exists, the bundle received earlier is passed on unchanged, so a restart
        // during startup does not lose it.
        if (contentCreated) {
            saveState(outState);
        } else if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    /**
     * This method is called each time to save the instance state from {@link Activity}.
     * @param outState to write to
     * @see Activity#onSaveInstanceState(Bundle)
     */
    protected void saveState(final Bundle outState) {
        // Recorded so the next instance can tell, through isChangingConfiguration, whether it was
        // recreated for a configuration change.
        outState.putBoolean("is-changing-configuration", isChangingConfigurations());
        super.onSaveInstanceState(outState);
    }

    /**
     * Restoring is deferred to restoreState once content is shown, so the platform call is
     * swallowed here.
     */
    @Deprecated
    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        // no-op
    }

    /**
     * This method is called to restore the instance state of {@link Activity}
     * once the content has been shown.
     * @param savedInstanceState to read from
     * @see Activity#onRestoreInstanceState(Bundle)
     */
    protected void restoreState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Deprecated
    @Override
    protected final void onStart() {
        super.onStart();
        started = true;
        // Content is shown here only once it has been created; otherwise dispatchReady shows it
        // later.
        if (contentCreated) {
            showContent();
        }
    }

    @Deprecated
    @Override
    protected final void onStop() {
        // Content is hidden before the platform stop, mirroring onStart, which shows it after.
        if (contentShown) {
            hideContent();
        }
        super.onStop();
        started = false;
    }

    @Deprecated
    @Override
    protected final void onResume() {
        super.onResume();
        resumed = true;
        // Activation requires shown content; otherwise dispatchReady activates later.
        if (contentShown) {
            resumeActive();
        }
    }

    @Deprecated
    @Override
    protected final void onPause() {
        // Deactivate before the platform pause, mirroring the order in onResume.
        if (active) {
            pauseActive();
        }
        super.onPause();
        resumed = false;
    }

    @Deprecated
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only while content is shown; earlier ones are queued for
        // showContent.
        if (contentShown) {
            handleActivityResult(requestCode, resultCode, data);
        } else {
            pendingResults.add(new PendingResult(requestCode, resultCode, data));
        }
    }

    /**
     * Handles an activity result while the content is shown. Results that arrive while the
     * content is not shown are kept and handled here once it is shown.
     *
     * @param requestCode   requestCode passed in at startActivityForResult()
     * @param resultCode    the result passed back from the activity
     * @param data          an intent whose extras may transfer data
     * @see Activity#onActivityResult(int, int, Intent)
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // no-op
    }

    // -- content views begin here

    private void initContent(Bundle savedInstanceState) {
        // Content may be created only once until destroyContent resets the flag.
        Preconditions.checkState(!contentCreated);
        contentCreated = true;
        setupContent(savedInstanceState);
        invalidateOptionsMenu();
    }

    /**
     * The content view is initialized here.
     *
     * @param savedInstanceState saved state bundle.
     * @see #setContentView(View)
     */
    protected void setupContent(final Bundle savedInstanceState) {/* could be optionally overridden */}

    private void destroyContent() {
        Preconditions.checkState(contentCreated);
        contentCreated = false;
        tearDownContent();
    }

    /**
     * Release any references to the content views created in
     * {@link #setupContent(Bundle savedInstanceState)}.
     */
    protected void tearDownContent() {/* could be optionally overridden */}

    /**
     * Called when the content becomes shown.
     **/
    protected void onContentShown() {
        // no-op
    }

    /** Called when the content is no longer shown. */
    protected void onContentHidden() {
        // no-op
    }

    private void showContent() {
        Preconditions.checkState(!contentShown);
        contentShown = true;

        onContentShown();

        // Saved state is applied at most once, and before queued results, so those results see the
        // restored state.
        if (pendingRestore && savedState != null) {
            pendingRestore = false;
            restoreState(savedState);
        }

        if (!pendingResults.isEmpty()) {
            for (PendingResult pendingResult : pendingResults) {
                handleActivityResult(
                        pendingResult.requestCode,
                        pendingResult.resultCode,
                        pendingResult.data);
            }
            pendingResults.clear();
        }
    }

    private void hideContent() {
        Preconditions.checkState(contentShown);
        contentShown = false;
        onContentHidden();
    }

    private void resumeActive() {
        Preconditions.checkState(!active);
        active = true;
        onActivated();
    }

    private void pauseActive() {
        Preconditions.checkState(active);
        active = false;
        onDeactivated();
    }

    /**
     * The activity can now interact with the user.<br>
     * <br>
     * The activity is resumed when the content view is shown.
     *
     * @see Activity#onResume()
     */
    protected void onActivated() {/* could be optionally overridden */}

    /**
     * The activity is no longer interacting with the user.
     * Anything done in onActivated() should be undone here.
     *
     * @see Activity#onPause()
     */
    protected void onDeactivated() {/* could be optionally overridden */}

    @Deprecated
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returns false, hiding the menu, until content is created; initContent invalidates the
        // menu so it is rebuilt afterwards.
        return contentCreated && populateOptionsMenu(menu);
    }

    /**
     * Initialize the contents of the Activity's options menu. This is only called
     * once the content has been created.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    protected boolean populateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Deprecated
    @Override
    public final void onBackPressed() {
        // While still waiting for the restore task, back cancels it and finishes normally.
        // Subclasses see back presses only otherwise.
        if (!contentCreated && restoreTask != null && !restoreTask.isCancelled()) {
            restoreTask.cancel();
            super.onBackPressed();
        } else {
            handleBackPressed();
        }
    }

    /**
     * Called when the back button has been pressed.
     * This method is not called if the restore task is cancelled by the back press.
     */
    protected void handleBackPressed() {
        super.onBackPressed();
    }
}
