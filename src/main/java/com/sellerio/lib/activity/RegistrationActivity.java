/*
 * Hosts a three-step registration flow, with each step a RegistrationStepFragment swapped into
 * R.id.fragment_container by showFragment. Steps share one RegistrationInfo, which is saved into
 * and restored from the instance state, and a "background" TaskFragment exposed through getters. A
 * back-stack listener rewrites the toolbar title from the current step's number. Back and Up pop
 * one step, or leave the activity from the first step.
 */
package com.sellerio.lib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.registration.ChooseNameFragment;
import com.sellerio.lib.activity.registration.RegistrationInfo;
import com.sellerio.lib.activity.registration.RegistrationStepFragment;
import com.sellerio.lib.androidex.TaskFragment;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

public class RegistrationActivity extends UpdateAwareActivity {

    /**
     * Shared by all steps. It is restored from the saved state after recreation, so data entered
     * in earlier steps survives a configuration change.
     */
    private RegistrationInfo registrationInfo;
    private TaskFragment background;

    public TaskFragment getBackgroundTask() {
        return background;
    }

    public RegistrationInfo getRegistrationInfo() {
        return registrationInfo;
    }

    //region Fragment navigation

    public void showFragment(RegistrationStepFragment fragment, String tag, boolean addToHistory) {
        // Replaces the current step. With history on, the step being replaced must already exist,
        // otherwise checkNotNull throws, and its tag names the back-stack entry. The first step is
        // therefore shown without history into the empty container.
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToHistory) {
            final Fragment previous = fm.findFragmentById(R.id.fragment_container);
            Preconditions.checkNotNull(previous);
            transaction.addToBackStack(previous.getTag());
        }
        transaction.commit();
    }

    /**
     * Fires after every push or pop, so the title always follows the visible step.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override public void onBackStackChanged() {
            updateTitle();
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sf__registration_activity);

        setToolbarColor(AndroidCompat.getColorCompat(this, R.color.sf__primary));
        // Looked up by the fixed tag "background" on each create, so every creation asks for the
        // same task fragment.
        background = TaskFragment.getOrCreate(this, "background");

        getFragmentManager().addOnBackStackChangedListener(backStackListener);

        registrationInfo = savedInstanceState != null ? (RegistrationInfo) savedInstanceState.getParcelable("registration_info")
                : new RegistrationInfo();

        final android.support.v7.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the first step; after recreation the fragment manager restores
        // the existing steps itself.
        if (savedInstanceState == null) {
            showFragment(new ChooseNameFragment(), "choose_name", false);
        }

        // Fragment transactions commit asynchronously, so the first step is not yet in the
        // container. Posting the title update lets it find that step.
        MainThread.postToMainThread(new Runnable() {
            @Override public void run() {
                updateTitle();
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("registration_info", registrationInfo);
    }

    @Override public void onBackPressed() {
        navigateBack();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With entries on the stack it returns to the previous step; at the first step it finishes the
     * activity.
     */
    private void navigateBack() {
        final FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else finish();
    }

    private void updateTitle() {
        // show the current step in the title
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof RegistrationStepFragment) {
            final int current = ((RegistrationStepFragment) fragment).getStepNumber();
            // The {current} and {total} placeholders are filled, with the total fixed at 3. On
            // step 2 they become "2" and "3". A fragment that is not a step leaves the title
            // unchanged.
            getActionBarCompat().setTitle(getString(R.string.sf__registration_title).replace("{current}", current + "").replace("{total}", "3"));
        }
    }

    //endregion
}
