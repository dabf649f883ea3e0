/*
 * Shows the signed-in user's name and avatar in an editable header and saves a changed display
 * name through the presence tracker. The name shown is chosen from the pending edit in userName,
 * then user.name, then the local part of the user's jid. A submitted name is sent by
 * saveDisplayName under a progress dialog, and the SaveResult handler clears the pending edit and
 * rebinds on success. While content is shown, ProfileView events for the own jid can replace the
 * name, but only when no edit is pending. The avatar manager runs from setupContent to
 * tearDownContent.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.ContactHeader;
import com.sellerio.lib.activity.contacts.ContactActionHolder;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarSource;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.avatar.ContactAvatarSource2;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.ProfileView;
import com.sellerio.lib.util.EmailUtils;

public class MyAccountActivity extends AuthenticatedActivity {
    private ProgressHelper busRegistrar;

    private ContactHeader contactInfo;
    /**
     * The unsaved name the user has typed, or null when none is pending. onNameChanged sets it,
     * saved state restores it, and a successful save clears it.
     */
    private String userName;
    /**
     * The session user. Its name field mirrors the header whenever no edit is pending, and
     * saveState and saveDisplayName compare against it to detect a change.
     */
    private User user;

    private AvatarManager avatarLoader;

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__overlay_action_bar;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.sf__my_account_activity);

        busRegistrar = new ProgressHelper(this);
        avatarLoader = new AvatarManager();

        user = CoreManager.getInstance().requireSession().getUser();

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Restores an edit that saveState found different from user.name.
        if (savedInstanceState != null)
            userName = savedInstanceState.getString("userName");

        View view = findViewById(R.id.contact_info_header);
        contactInfo = new ContactHeader(view, this, contactInfoListener);
        contactInfo.setActionMode(ContactActionHolder.ActionMode.EDIT);

        // Stopped again in tearDownContent.
        avatarLoader.start();
    }

    @Override
    protected void setAccount(ThemeColorizer metadata)
    {
        super.setAccount(metadata);
        // The status bar takes the account theme's primary color.
        setStatusBarColor(metadata.getPrimaryColor());
    }



    @Override
    protected void onContentShown() {
        super.onContentShown();

        String name = userName;
        // For example, a pending edit "Anna" is shown over a stored "Ann". With neither set, the
        // text before the jid's domain is shown.
        if (name == null) {
            if (user.name != null)
                name = user.name;
            else
                name = EmailUtils.getLocalPart(user.jid);
        }

        contactInfo.setName(name);
        bindContactInfo();

        // Event bus and progress helper are registered here and released in onContentHidden,
        // in reverse order.
        CoreManager.getInstance().getEventBus().register(this);

        busRegistrar.begin(this);
    }

    @Override
    protected void onContentHidden()
    {
        busRegistrar.end(this);
        CoreManager.getInstance().getEventBus().unregister(this);

        super.onContentHidden();
    }

    @Override
    protected void tearDownContent() {
        avatarLoader.stop();
        super.tearDownContent();
    }

    @Subscribe
    public void onEvent(ProfileView profile)
    {
        String me = CoreManager.getInstance().requireSession().getJid();
        // Only profile updates whose name equals the own jid are considered.
        if (profile.getName().equals(me)) {
            // A verified profile updates the header unless the user is mid-edit, so typed text is
            // never overwritten. A null status is shown as empty text.
            boolean hasName = profile.isVerified() && userName == null;
            if (hasName) {
                String displayName = profile.getStatus();
                contactInfo.setName(displayName != null ? displayName : "");
                bindContactInfo();
            }
        }
    }

    private void bindContactInfo() {
        // Without a pending edit, user.name is set to whatever the header shows. A pending edit
        // stays unsaved, so saveState and saveDisplayName still see it as a change.
        if (userName == null) user.name = contactInfo.getName();
        // Binds the avatar through avatarListener, which builds its source from the current user.
        contactInfo.bind(avatarListener);
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // Only a name that differs from user.name, meaning an unsaved edit, is stored. For
        // example, with user.name "Ann" and the header showing "Anna", "Anna" is stored and comes
        // back as userName after recreation.
        String name = contactInfo.getName();
        if (!TextUtils.equals(user.name, name))
            outState.putString("userName", name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }


    private final ContactHeader.ContactSelectListener contactInfoListener = new ContactHeader.ContactSelectListener() {
        @Override
        public void onNameChanged(String name) {
            // remember edits
            userName = name;
        }

        @Override
        public void onNameSubmitted(String name) {
            // Submitting goes straight to saving. A name equal to user.name sends nothing.
            saveDisplayName(name);
        }

        @Override
        public void onActionReset() {
        }

        @Override
        public void onActionEdit() {
            Intent intent = new Intent(MyAccountActivity.this, AvatarEditorActivity.class);
            // The editor gets the user object and a fixed upload path template.
            intent.putExtra("user", user);
            intent.putExtra("uploadPath", "cognito/demoapp/{identity_id}/{file_name}");
            startActivity(intent);

        }
    };

    private final ContactHeader.ContactHeaderBinder avatarListener = new ContactHeader.ContactHeaderBinder() {
        @Override
        public AvatarSource getAvatarSource() {
            return new ContactAvatarSource2(user);
        }

        @Override
        public void bindAvatar(AvatarView view) {
            // Binds the avatar at large size for the current user.
            avatarLoader.bind(view, user, AvatarSize.LARGE, false);
        }
    };


//---------------------------------------------------------------------------------------------
// SAVE NAME
//---------------------------------------------------------------------------------------------

    private void saveDisplayName(String name) {
        // The comparison is against user.name, so resubmitting the saved name starts no request.
        if (!TextUtils.equals(user.name, name)) {
            bolts.Task<Void> promise = CoreManager.getInstance()
                    .getPresenceTracker()
                    .updateProfile(name, null);

            // The dialog cannot be cancelled. The SaveResult given here is the one the handler
            // below receives.
            busRegistrar.prepare(promise, new SaveResult())
                        .setCancelable(false)
                        .setMessage(R.string.sf__Loading)
                        .execute();
        }
    }

    @Subscribe
    public void onEvent(SaveResult saved) {
        if (saved.isSucceeded()) {
            // On success the pending edit is dropped. bindContactInfo then writes the saved name
            // into user.name.
            userName = null;

            Toast.makeText(MyAccountActivity.this,
                    R.string.sf__my_account_save_complete,
                    Toast.LENGTH_SHORT)
                    .show();

            bindContactInfo();

            CoreManager.getInstance().getEventLogger().logOwnDisplayNameUpdated();
        } else if (saved.hasError()) {
            // On failure userName is kept, so the edit is still pending and is still saved with
            // state.
            saved.printError();
            ActivityNavigator.showError(this);
        }
    }

    /**
     * A distinct subclass, so this handler receives only save outcomes.
     */
    private static class SaveResult extends TaskResult<Void> {
    }

}
