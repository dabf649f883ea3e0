/*
 * Base class for registration steps hosted by RegistrationActivity. It gives access to the
 * activity's shared draft and background task fragment, a single progress dialog, and a Next
 * action shown both as a menu item and as an optional next_button in the layout. Subclasses report
 * readiness through setNextStepAvailable, which survives recreation and redraws the menu, and they
 * handle the press in onNextClicked. A subclass that returns itself from getEventSubscriber is
 * registered for task result events between onStart and onStop.
 */
package com.sellerio.lib.activity.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.RegistrationActivity;
import com.sellerio.lib.androidex.TaskFragment;
import com.sellerio.lib.androidex.ViewStateFragment;
import com.sellerio.lib.util.KeyboardUtils;

public abstract class RegistrationStepFragment extends ViewStateFragment {
    /**
     * Non-null exactly while a dialog is showing; isProgressShowing relies on this, so each
     * dismissal path sets it back to null.
     */
    private ProgressDialog progressDialog;
    private boolean nextStepAvailable = false;
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNextClicked();
        }
    };

    protected Object getEventSubscriber() {
        return null;
    }

    public abstract int getStepNumber();

    private RegistrationActivity getRegistrationActivity() {
        // The cast assumes the host activity is a RegistrationActivity.
        return (RegistrationActivity) getActivity();
    }

    protected TaskFragment getRequestManager() {
        return getRegistrationActivity().getBackgroundTask();
    }

    protected RegistrationInfo getDraft() {
        return getRegistrationActivity().getRegistrationInfo();
    }

    protected void openStep(RegistrationStepFragment step, String tag) {
        RegistrationActivity activity = getRegistrationActivity();
        // The keyboard is hidden before the next step is shown.
        KeyboardUtils.hideKeyboard(activity);
        activity.showFragment(step, tag, true);
    }

    protected boolean isProgressShowing() {
        return progressDialog != null;
    }

    protected void showProgress() {
        showCancelableProgress(false, null);
    }

    protected void showCancelableProgress(boolean cancelable, final Object cancelData) {
        // A call made while a dialog is showing is ignored, so the first dialog's cancelable
        // setting stays in force.
        if (isProgressShowing()) return;

        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sf__Loading));
        progressDialog.setCancelable(cancelable);
        if (cancelable) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The field is cleared before the callback, so the subclass sees no progress
                    // and may show a new dialog.
                    progressDialog = null;
                    onProgressCancelled(cancelData);
                }
            });
        }
    }

    protected void onProgressCancelled(Object data) {

    }

    protected void hideProgress() {
        if (isProgressShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restoring the flag lets the menu show the right Next state after recreation, before
            // the subclass computes it again.
            nextStepAvailable = savedInstanceState.getBoolean("next-step-is-available");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View nextButton = view.findViewById(R.id.next_button);
        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("next-step-is-available", nextStepAvailable);
    }

    @Override
    public void onStart() {
        super.onStart();
        Object subscriber = getEventSubscriber();
        // Only a subclass that supplies a subscriber is registered, and onStop removes the same
        // object.
        if (subscriber != null) {
            getRequestManager().register(subscriber);
        }
    }

    @Override
    public void onStop() {
        Object subscriber = getEventSubscriber();
        if (subscriber != null) {
            getRequestManager().unregister(subscriber);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the view is destroyed, so it does not outlive the step.
        if (progressDialog != null) {
            hideProgress();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getActivity() == null) return;

        MenuItem menuItem = menu.add(
                Menu.NONE,
                R.id.sf__menu_action_next,
                Menu.NONE,
                R.string.sf__next);

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.sf__ic_navigate_next_white_36dp);
        // The menu is rebuilt after each change made through setNextStepAvailable, so this reads
        // the current flag.
        menuItem.setEnabled(nextStepAvailable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sf__menu_action_next) {
            onNextClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onNextClicked() {

    }

    protected void setNextStepAvailable(boolean available) {
        // Only a real change invalidates the menu, which makes onCreateOptionsMenu run again. This
        // needs an attached activity.
        if (nextStepAvailable != available) {
            nextStepAvailable = available;
            getActivity().invalidateOptionsMenu();
        }
    }

    protected boolean isNextStepAvailable() {
        return nextStepAvailable;
    }
}
