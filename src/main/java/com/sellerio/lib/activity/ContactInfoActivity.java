/*
 * Hosts a contact-details fragment for one user and gathers the changes that fragment reports into
 * a parcelable result for the caller. ContactInfoIntentBuilder writes the user id into the
 * launching intent. setupContent requires that id to be positive, restores or creates the
 * ContactInfoState, and gives the fragment both the listener and the id. Each listener callback
 * writes into that shared state, which survives recreation through saveState and goes into the
 * result intent on every finish. Callers read it through ContactInfoStateReader and use its
 * is...Set flags to see what actually changed.
 */
package com.sellerio.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.ContactInfoFragment;
import com.sellerio.lib.androidex.ActivityLauncher;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.util.KeyboardUtils;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;

public class ContactInfoActivity extends AuthenticatedActivity {

    /**
     * Each callback records one reported change in state. state is assigned in setupContent, so
     * the null check fails if the fragment reports anything before setupContent has run.
     */
    private final ContactInfoFragment.ContactInfoListener fragmentListener = new ContactInfoFragment.ContactInfoListener() {

        @Override
        public void onHistoryDurationChanged(long historyDuration) {
            Preconditions.checkNotNull(state);
            state.setHistoryDuration(historyDuration);
        }

        @Override
        public void onHideMessagesChanged(boolean hideMessages) {
            Preconditions.checkNotNull(state);
            state.setHideMessages(hideMessages);
        }

        @Override
        public void onHistoryDeleted() {
            Preconditions.checkNotNull(state);
            state.setHistoryDeleted(true);
        }

        @Override
        public void onNameChanged(String name) {
            Preconditions.checkNotNull(state);
            state.setName(name);
        }

        @Override
        public void onAvatarChanged(Avatar avatar) {
            Preconditions.checkNotNull(state);
            state.setAvatar(avatar);
        }
    };

    private ContactInfoFragment contactInfoFragment;

    /**
     * Result built up by this screen. The listener, saveState and finish all share it, and it is
     * stored under the "result" key both in the saved bundle and in the result intent.
     */
    private ContactInfoState state;

    public ContactInfoActivity() {
    }

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__overlay_action_bar;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        this.setContentView(R.layout.sf__contact_info_activity);

        ActionBar actionBar = this.getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = this.getIntent();

        // A missing extra gives the default 0, which the next check rejects, so only a positive id
        // can start this screen.
        long userId = intent.getLongExtra("user-id", 0);
        Preconditions.checkArgument(userId > 0);

        // Restoring from the bundle keeps changes reported before a configuration change. A new
        // state starts with every is...Set flag false.
        if (savedInstanceState != null) {
            this.state = savedInstanceState.getParcelable("result");
        } else {
            this.state = new ContactInfoState();
        }

        // The fragment is declared in the layout, so it is looked up rather than created. Its
        // listener and contact id are set again on every setupContent, including after recreation.
        this.contactInfoFragment = (ContactInfoFragment)this.getFragmentManager().findFragmentById(R.id.contact_info_fragment);
        this.contactInfoFragment.setListener(this.fragmentListener);
        this.contactInfoFragment.setContactId(userId);
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putParcelable("result", this.state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Every exit from this screen passes through here, so the result is always RESULT_OK with
        // the state, even when nothing changed. The caller tells real changes apart by the set
        // flags.
        intent.putExtra("result", this.state);
        this.setResult(Activity.RESULT_OK, intent);
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }

    @Override
    protected void setAccount(ThemeColorizer theme) {
        super.setAccount(theme);

        int color = theme.getPrimaryColor();

        this.setStatusBarColor(color);
        // contactInfoFragment is assigned in setupContent. If setAccount ran before that, this
        // call would throw a NullPointerException.
        this.contactInfoFragment.applyTheme(theme);
    }

    /**
     * Builds the launch intent. The user id is fixed at construction, while hideOpenChatButton
     * defaults to false and can be chained in before launch.
     */
    public static class ContactInfoIntentBuilder extends ActivityLauncher {
        private final long userId;
        private boolean hideOpenChatButton = false;

        public ContactInfoIntentBuilder(Context context, long userId) {
            super(context, ContactInfoActivity.class);
            this.userId = userId;
        }

        public ContactInfoIntentBuilder setHideOpenChatButton(boolean hideOpenChatButton) {
            this.hideOpenChatButton = hideOpenChatButton;
            return this;
        }

        @Override
        protected void addRequirements(LaunchRequirements requirements) {
            // apply writes the id under "user-id", the key setupContent reads, together with the
            // hide-open-chat-button flag.
            LaunchRequirement userIdRequirement = new LaunchRequirement() {
                @Override
                protected void apply(Intent intent) {
                    intent.putExtra("user-id", userId);
                    intent.putExtra("hide-open-chat-button", hideOpenChatButton);
                }
            };
            requirements.add(userIdRequirement);
        }
    }

    public interface ContactInfoStateReader extends Parcelable {

        boolean isHistoryDurationSet();

        long getHistoryDuration();

        boolean isHideMessagesSet();

        boolean isHideMessages();

        /**
         * historyDeleted has no companion flag, so false cannot be told apart from never reported.
         */
        boolean isHistoryDeleted();

        boolean isNameSet();

        String getName();

        boolean isAvatarSet();

        Avatar getAvatar();
    }

    /**
     * Mutable state behind ContactInfoStateReader. Because the class is private, only this
     * activity calls its setters, and callers get it through the reader interface.
     */
    private static class ContactInfoState implements ContactInfoStateReader {
        /**
         * Typed to the reader interface so code outside this class can unparcel the result without
         * access to the private class.
         */
        public static final Parcelable.Creator<ContactInfoStateReader> CREATOR = new Parcelable.Creator<ContactInfoStateReader>() {
            @Override
            public ContactInfoStateReader createFromParcel(Parcel source) {
                return new ContactInfoState(source);
            }

            @Override
            public ContactInfoStateReader[] newArray(int size) {
                return new ContactInfoState[size];
            }
        };
        /**
         * Each value is paired with a ...Set flag so "never reported" differs from a reported
         * default. For example, getHistoryDuration returns 0 both when unset and when set to 0,
         * and only historyDurationSet tells the two apart.
         */
        private boolean historyDurationSet = false;
        private long historyDuration;
        private boolean hideMessagesSet = false;
        private boolean hideMessages;
        private boolean historyDeleted = false;
        private boolean nameSet = false;
        private String name;
        private boolean avatarSet = false;
        private Avatar avatar;

        public ContactInfoState() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing a field on one
         * side only misaligns every later read.
         */
        private ContactInfoState(Parcel source) {
            this.historyDurationSet = ParcelUtils.readBoolean(source);
            this.historyDuration = source.readLong();
            this.hideMessagesSet = ParcelUtils.readBoolean(source);
            this.hideMessages = ParcelUtils.readBoolean(source);
            this.historyDeleted = ParcelUtils.readBoolean(source);
            this.nameSet = ParcelUtils.readBoolean(source);
            this.name = source.readString();
            this.avatarSet = ParcelUtils.readBoolean(source);
            this.avatar = source.readParcelable(Avatar.class.getClassLoader());
        }

        @Override
        public boolean isHistoryDurationSet() {
            return this.historyDurationSet;
        }

        @Override
        public long getHistoryDuration() {
            return this.historyDuration;
        }

        /**
         * Setting any value, even one equal to the current one, raises the set flag and so counts
         * as a reported change.
         */
        public void setHistoryDuration(long historyDuration) {
            this.historyDuration = historyDuration;
            this.historyDurationSet = true;
        }

        @Override
        public boolean isHideMessagesSet() {
            return this.hideMessagesSet;
        }

        @Override
        public boolean isHideMessages() {
            return this.hideMessages;
        }

        public void setHideMessages(boolean hideMessages) {
            this.hideMessages = hideMessages;
            this.hideMessagesSet = true;
        }

        @Override
        public boolean isHistoryDeleted() {
            return this.historyDeleted;
        }

        public void setHistoryDeleted(boolean historyDeleted) {
            this.historyDeleted = historyDeleted;
        }

        @Override
        public boolean isNameSet() {
            return this.nameSet;
        }

        @Override
        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
            this.nameSet = true;
        }

        @Override
        public boolean isAvatarSet() {
            return this.avatarSet;
        }

        @Override
        public Avatar getAvatar() {
            return this.avatar;
        }

        public void setAvatar(Avatar avatar) {
            this.avatar = avatar;
            this.avatarSet = true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeBoolean(dest, this.historyDurationSet);
            dest.writeLong(this.historyDuration);
            ParcelUtils.writeBoolean(dest, this.hideMessagesSet);
            ParcelUtils.writeBoolean(dest, this.hideMessages);
            ParcelUtils.writeBoolean(dest, this.historyDeleted);
            ParcelUtils.writeBoolean(dest, this.nameSet);
            dest.writeString(this.name);
            ParcelUtils.writeBoolean(dest, this.avatarSet);
            // Avatar is written as a nested Parcelable, which the parcel constructor reads back
            // with Avatar's class loader.
            dest.writeParcelable(this.avatar, flags);
        }
    }
}
