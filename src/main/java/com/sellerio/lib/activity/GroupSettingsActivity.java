/*
 * Shows a group chat's settings screen and lets the user rename the group, change chat settings,
 * delete history, remove participants, and leave or delete the group; when it closes, it hands a
 * record of the changes back to the caller. setupContent reads the group and chat from the launch
 * intent and wires the views. When the activity is recreated, the group and the pending changes
 * come from saved state instead. onContentShown starts avatar loading, the progress helper, bus
 * registration and the participant loader, and onContentHidden stops them. Each background
 * operation is a Bolts task paired with an empty marker type, and the onEvent overload taking that
 * type applies the outcome to the group, the menu and the GroupSettingsState. finish always
 * returns that state as the "result" extra, and GroupSettingsIntentBuilder builds the launch
 * intent, looking up the chat by the group's key when none was given.
 */
package com.sellerio.lib.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bolts.Task;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.ContactSettingsHolder;
import com.sellerio.lib.activity.group.ParticipantsAdapter;
import com.sellerio.lib.androidex.ActivityLauncher;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.DocumentFileRequest;
import com.sellerio.lib.ui.CheckBoxDialogBody;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Dialogs;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Acts as its own loader callbacks, so the participant cursor from the chat member DAO goes
 * straight into participantsAdapter.
 */
public class GroupSettingsActivity extends AuthenticatedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private CoreManager app;
    private AvatarManager avatarHelper;

    private ParticipantsAdapter participantsAdapter;
    /**
     * Sends a one-element set holding the user's jid. The outcome goes to
     * onEvent(AddParticipantTask), which reacts only to errors. The adapter offers removal only
     * when setCanRemove(admin) was called with true, that is, for the group owner.
     */
    private final ParticipantsAdapter.ParticipantRemovalListener participantListener = new ParticipantsAdapter.ParticipantRemovalListener() {
        @Override
        public void onRemove(User user) {
            Set<String> users = Collections.singleton(user.jid);
            Task<Void> task = CoreManager.getInstance().getChatManager().removeChatMembers(chat.id, users);
            taskRunner.prepare(task, new AddParticipantTask()).setMessage(R.string.sf__Loading).setCancelable(false).execute();
        }
    };

    private ValidatedEditText nameEditor;
    private ContactSettingsHolder chatSettings;

    private Chat chat;
    private Group group;

    /**
     * Accumulates every change made on this screen. saveState stores it and setupContent restores
     * it, so edits survive activity recreation, and finish returns it to the caller.
     */
    private GroupSettingsState result;

    /**
     * Shows a non-cancelable loading message for most operations; begin and end in the content
     * callbacks bind it to the visible activity.
     */
    private ProgressHelper taskRunner;

    @Override
    protected void setupContent(Bundle inState) {
        super.setupContent(inState);
        setContentView(R.layout.sf__group_settings_activity);

        app = CoreManager.getInstance();
        avatarHelper = new AvatarManager();

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        Intent launch = getIntent();
        // The chat is always read from the intent. The group comes from saved state when there is
        // one, because this screen mutates it (name, active) and saveState stores the mutated
        // copy.
        chat = launch.getParcelableExtra("chat");
        group = inState != null
                ? (Group) inState.getParcelable("group")
                : (Group) launch.getParcelableExtra("group");

        // The screen needs both objects, so it closes immediately when either is missing. On that
        // path result was never assigned, so finish puts a null "result" extra.
        if (group != null && chat != null) {
            result = inState != null
                    ? (GroupSettingsState) inState.getParcelable("result")
                    : new GroupSettingsState();

            EditText nameView = (EditText) findViewById(R.id.group_name);
            nameEditor = new ValidatedEditText(nameView);
            nameEditor.addValidator(FormErrors.createBlankFieldError());
            nameEditor.setListener(nameListener);
            // Only the owner can edit the name; for other members the field is disabled.
            nameEditor.setEnabledState(group.isOwner());
            nameEditor.setText(group.name);

            Button deleteHistoryButton = (Button) findViewById(R.id.delete_history_button);
            deleteHistoryButton.setOnClickListener(deleteHistoryListener);

            View chatSettingsWrapper = findViewById(R.id.chat_settings);
            chatSettings = new ContactSettingsHolder(chatSettingsWrapper);
            chatSettings.setListener(contactsListener);
            chatSettings.setContact(chat);

            View separator = findViewById(R.id.participants_separator);
            // An inactive group removes the separator (GONE) but only hides the list (INVISIBLE),
            // so the list still takes up its layout space.
            separator.setVisibility(group.active ? View.VISIBLE : View.GONE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            RecyclerView participantList = (RecyclerView) findViewById(R.id.list);
            participantList.setLayoutManager(layoutManager);
            participantList.setVisibility(group.active ? View.VISIBLE : View.INVISIBLE);

            boolean admin = group.isOwner();
            participantsAdapter = new ParticipantsAdapter(this, avatarHelper);
            participantsAdapter.addListener(participantListener);
            participantsAdapter.setCanRemove(admin);
            // Selection mode follows group.active; markInactive switches it off after a successful
            // leave or remote delete.
            participantsAdapter.setSelectionMode(group.active);
            participantList.setAdapter(participantsAdapter);

            taskRunner = new ProgressHelper(this);
        }
        else {
            finish();
        }
    }

    @Override
    protected void setAccount(ThemeColorizer colorizer) {
        super.setAccount(colorizer);
        setToolbarColor(colorizer.getPrimaryColor());
        chatSettings.attachSettings(colorizer);
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putParcelable("result", result);
        // The group is saved alongside result because markInactive and the rename handler change
        // its active flag and name in place.
        outState.putParcelable("group", group);
    }

    @Override
    public void finish() {
        // The Up button and every successful leave or delete end here. The result code is always
        // RESULT_OK, so callers must inspect the GroupResult flags to learn what changed.
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);

        super.finish();
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // Paired with onContentHidden, which undoes these steps in reverse order. The
        // @Subscribe handlers below only receive events while this activity is registered on the
        // bus.
        avatarHelper.start();
        taskRunner.begin(this);
        app.getEventBus().register(this);
        // restartLoader, rather than initLoader, re-queries the members each time content is
        // shown, for example after returning from AddParticipantsActivity.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onContentHidden() {
        super.onContentHidden();
        taskRunner.end(this);
        app.getEventBus().unregister(this);
        avatarHelper.stop();
    }

    @Override
    protected boolean populateOptionsMenu(Menu menu) {
        // There are three menu cases: an active group whose owner is viewing gets "add
        // participants" and "delete remote", an active group viewed by a member gets "leave", and
        // an inactive group gets only "delete local". markInactive calls invalidateOptionsMenu so
        // the menu moves to the third case.
        if (group.active) {
            if (group.isOwner()) {
                new MenuItemBuilder(menu)
                        .withId(R.id.sf__menu_action_add_participants)
                        .withTitle(R.string.sf__add_participants_title)
                        .withIcon(R.drawable.sf__ic_add_white_36dp)
                        .showAsAction()
                        .build();
                new MenuItemBuilder(menu)
                        .withId(R.id.sf__menu_action_delete_group_remote)
                        .withTitle(R.string.sf__group_action_delete_remote)
                        .build();
            }
            else {
                new MenuItemBuilder(menu)
                        .withId(R.id.sf__menu_action_leave_group)
                        .withTitle(R.string.sf__group_action_leave)
                        .build();
            }
        }
        else {
            new MenuItemBuilder(menu)
                    .withId(R.id.sf__menu_action_delete_group_local)
                    .withTitle(R.string.sf__group_action_delete_local)
                    .build();
        }

        return super.populateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.sf__menu_action_add_participants) {
            Intent addParticipantsIntent = new Intent(this, AddParticipantsActivity.class);
            // Only the chat id is passed; new members show up here through the loader restart when
            // this screen is shown again.
            addParticipantsIntent.putExtra("chat_id", chat.id);
            startActivity(addParticipantsIntent);
        }
        else if (id == R.id.sf__menu_action_leave_group) {
            // While a task of the same marker type is pending, the item does nothing, so a double
            // tap cannot queue a second confirmation or operation.
            if (!taskRunner.hasTask(LeaveGroupTask.class)) {
                confirmLeave();
            }
        }
        else if (id == R.id.sf__menu_action_delete_group_remote) {
            if (!taskRunner.hasTask(DeleteRemoteGroupTask.class)) {
                confirmDeleteRemote();
            }
        }
        else if (id == R.id.sf__menu_action_delete_group_local) {
            if (!taskRunner.hasTask(DeleteLocalGroupTask.class)) {
                confirmDeleteLocal();
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; this screen uses only loader id 0, and the DAO builds the
        // loader for this chat's members.
        return app.getChatMemberDao().createLoader(chat.id, true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setCursor(loader, cursor);
    }

    public void setCursor(Loader<Cursor> loader, Cursor cursor) {
        // Public entry point for the cursor; onLoadFinished only forwards to it.
        participantsAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter drop its reference to the cursor that the loader is about
        // to release.
        participantsAdapter.swapCursor(null);
    }

    @Subscribe
    public void onEvent(DocumentFileRequest resource) {
        // checkNotNull throws if the request's chat has no key. A request for this group's chat
        // rebuilds the menu, and other requests are ignored.
        String fileKey = Preconditions.checkNotNull(resource.getChat().key);
        if (fileKey.equals(group.chatKey)) {
            invalidateOptionsMenu();
        }
    }

    private void confirmLeave() {
        // The checkbox reuses the "delete local" label; when checked, leaving the group also wipes
        // this device's copy of the chat.
        final CheckBoxDialogBody checkBox = CheckBoxDialogBody.create(this);
        checkBox.setLabelResId(R.string.sf__group_action_delete_local);
        Dialogs.showViewDialog(this,
                R.string.sf__group_action_leave_confirm,
                checkBox.getView(),
                new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        boolean deleteLocal = checkBox.isChecked();
                        leaveGroup(deleteLocal);
                    }
                });
    }

    private void leaveGroup(boolean deleteLocal) {
        Task<ActionResult> task = buildLeaveTask(deleteLocal);
        // Non-cancelable, so the user cannot dismiss the progress dialog while the leave request
        // and optional local deletion run.
        taskRunner.prepare(task, new LeaveGroupTask()).setMessage(R.string.sf__Loading).setCancelable(false).execute();
    }

    private Task<ActionResult> buildLeaveTask(final boolean deleteLocal) {
        // Runs on the app executor because deleteLocalData refuses to run on the main thread.
        return Tasks.runCallable(app.getExecutor(), new Callable<ActionResult>() {
            @Override
            public ActionResult call() throws Exception {
                // If leaveGroup throws, deleteLocalData is skipped and the task faults, so the
                // handler shows the failure toast and the group stays active.
                app.getChatManager().leaveGroup(group);
                if (deleteLocal) {
                    deleteLocalData();
                }
                // The ActionResult flag records whether local data was deleted, not whether
                // leaving worked; a failed leave throws instead of returning.
                return new ActionResult(deleteLocal);
            }
        });
    }

    @Subscribe
    public void onEvent(LeaveGroupTask result) {
        // Trace: with the checkbox unchecked, the task returns ActionResult(false), so the result
        // gets active=false but notified stays false; with it checked, notified becomes true as
        // well. In both cases the screen shows a toast and closes.
        if (result.isSucceeded()) {
            markInactive();
            ActionResult actionResult = result.requireResult();
            if (actionResult.isSucceeded()) {
                this.result.setNotified(true);
            }

            ActivityNavigator.showToast(this, R.string.sf__group_action_leave_succeed);
            finish();
        }
        else if (result.hasError()) {
            result.printError();
            ActivityNavigator.showToast(this, R.string.sf__group_action_leave_failed);
        }
    }

    private void confirmDeleteLocal() {
        Dialogs.showDecisionDialog(this,
                R.string.sf__group_action_delete_local_confirm,
                new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        deleteLocalGroup();
                    }
                });
    }

    private void deleteLocalGroup() {
        // Throws if the group is still active; the delete-local menu item is built only for
        // inactive groups.
        Preconditions.checkState(!group.active);

        Task<Void> task = Tasks.runCallable(app.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteLocalData();
                return null;
            }
        });

        taskRunner.prepare(task, new DeleteLocalGroupTask()).setMessage(R.string.sf__Loading).setCancelable(false).execute();
    }

    private void deleteLocalData() {
        // Throws when called on the UI thread; each of the three callers runs it inside
        // Tasks.runCallable on the app executor.
        MainThread.assertNotMainThread();

        // Messages go first, then the loaded chat entries and the group, and the chat row last; a
        // failure partway through leaves the later rows in place and faults the task.
        app.getMessageStore().deleteForChat(chat.id);
        app.getChatLoader().deleteByChatId(chat.id);
        app.getGroupLoader().deleteById(group.id);
        app.getChatDao().deleteById(chat.id);
    }

    @Subscribe
    public void onEvent(DeleteLocalGroupTask result) {
        if (result.isSucceeded()) {
            // Local deletion always removes the chat data, so notified is set unconditionally,
            // unlike the leave and remote-delete handlers.
            this.result.setNotified(true);
            ActivityNavigator.showToast(this, R.string.sf__group_action_delete_local_succeed);
            finish();
        }
        else if (result.hasError()) {
            result.printError();
            ActivityNavigator.showToast(this, R.string.sf__group_action_delete_local_failed);
        }
    }

    private void confirmDeleteRemote() {
        final CheckBoxDialogBody checkBox = CheckBoxDialogBody.create(this);
        checkBox.setLabelResId(R.string.sf__group_action_delete_local);
        Dialogs.showViewDialog(this,
                R.string.sf__group_action_delete_remote_confirm,
                checkBox.getView(),
                new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        boolean deleteLocal = checkBox.isChecked();
                        deleteRemoteGroup(deleteLocal);
                    }
                });
    }

    private void deleteRemoteGroup(boolean deleteLocal) {
        Task<ActionResult> task = buildDeleteRemoteTask(deleteLocal);
        taskRunner.prepare(task, new DeleteRemoteGroupTask()).setMessage(R.string.sf__Loading).setCancelable(false).execute();
    }

    private Task<ActionResult> buildDeleteRemoteTask(final boolean deleteLocal) {
        return Tasks.runCallable(app.getExecutor(), new Callable<ActionResult>() {
            @Override
            public ActionResult call() throws Exception {
                // Same shape as buildLeaveTask, but the remote call deletes the group for
                // everyone; a throw here skips local deletion.
                app.getChatManager().deleteGroup(group);
                if (deleteLocal) {
                    deleteLocalData();
                }
                return new ActionResult(deleteLocal);
            }
        });
    }

    @Subscribe
    public void onEvent(DeleteRemoteGroupTask result) {
        if (result.isSucceeded()) {
            markInactive();
            ActionResult actionResult = result.requireResult();
            if (actionResult.isSucceeded()) {
                this.result.setNotified(true);
            }

            ActivityNavigator.showToast(this, R.string.sf__group_action_delete_remote_succeed);
            finish();
        }
        else if (result.hasError()) {
            result.printError();
            ActivityNavigator.showToast(this, R.string.sf__group_action_delete_remote_failed);
        }
    }

    private void markInactive() {
        // The guard makes repeated calls harmless: once the group is inactive, nothing is changed
        // and the menu is not rebuilt again.
        if (group.active) {
            group.active = false;
            this.result.setActive(false);

            participantsAdapter.setSelectionMode(false);
            invalidateOptionsMenu();
        }
    }

    @Subscribe
    public void onEvent(AddParticipantTask result) {
        if (result.hasError()) {
            result.printError();
            ActivityNavigator.showError(this);
        }
    }

    private final ValidatedEditText.TextChangeListener nameListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public boolean shouldConsumeEditorAction() {
            // Returns true even when validation fails, so the editor action is always consumed and
            // the validator's blank-field error stays visible.
            if (nameEditor.validate()) {
                nameEditor.hideKeyboard();

                String name = nameEditor.getTrimmedText();
                // The comparison uses trimmed text, so typing " Team " for a group already named
                // "Team" starts no rename.
                if (!name.equals(group.name)) {
                    Task<Group> task = app.getChatManager().renameChat(group, name);
                    taskRunner.prepare(task, new UpdateGroupNameTask()).setMessage(R.string.sf__Loading).setCancelable(false).execute();
                }
            }

            return true;
        }
    };

    @Subscribe
    public void onEvent(UpdateGroupNameTask result) {
        if (result.isSucceeded()) {
            Group newGroup = result.requireResult();
            // Adopts the name from the returned group rather than the typed text, so the screen
            // and result match what the rename produced.
            group.name = newGroup.name;
            this.result.setName(newGroup.name);
        }
        else if (result.hasError()) {
            result.printError();
            ActivityNavigator.showError(this);
        }
    }

    private final ContactSettingsHolder.SettingsListener contactsListener = new ContactSettingsHolder.SettingsListener() {
        @Override
        public void onHistoryDurationChanged(long historyDuration) {
            // Settings changes are only recorded in result; nothing in this file stores them, and
            // the caller reads them from the returned GroupResult.
            result.setHistoryDuration(historyDuration);
        }

        @Override
        public void onHideMessagesChanged(boolean hideMessages) {
            result.setHideMessages(hideMessages);
        }
    };

    private final View.OnClickListener deleteHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDeleteHistory();
        }
    };

    private void confirmDeleteHistory() {
        Dialogs.showDecisionDialog(this, R.string.sf__chat_info_confirm_delete_history,
                new Dialogs.DecisionDialogListener() {
                    @Override
                    public void onAccepted() {
                        Executor executor = app.getExecutor();
                        Task<Void> task = app.getMessageStore().deleteChatMessagesAsync(chat.id, executor);
                        // Runs without the loading message or non-cancelable setting used by the
                        // other operations.
                        taskRunner.execute(task, new DeleteHistoryTask());
                    }
                });
    }

    @Subscribe
    public void onEvent(DeleteHistoryTask result) {
        if (result.isSucceeded()) {
            ActivityNavigator.showToast(this, R.string.sf__chat_info_history_deleted);
            // History deletion sets deleted but leaves notified unchanged.
            this.result.setDeleted(true);
        }
        else if (result.hasError()) {
            result.printError();
            ActivityNavigator.showError(this);
        }
    }

    /**
     * The marker classes are empty on purpose: their distinct types select the matching onEvent
     * overload and let hasTask tell pending operations apart.
     */
    private static class AddParticipantTask extends TaskResult<Void> {

    }

    private static class LeaveGroupTask extends TaskResult<ActionResult> {

    }

    /**
     * Carries a single flag from the leave and remote-delete tasks; both set it to the user's
     * delete-local choice.
     */
    private static class ActionResult {

        private final boolean succeeded;

        public ActionResult(boolean succeeded) {
            this.succeeded = succeeded;
        }

        public boolean isSucceeded() {
            return succeeded;
        }
    }

    private static class DeleteLocalGroupTask extends TaskResult<Void> {

    }

    private static class DeleteRemoteGroupTask extends TaskResult<ActionResult> {

    }

    private static class UpdateGroupNameTask extends TaskResult<Group> {

    }

    private static class DeleteHistoryTask extends TaskResult<Void> {

    }

    /**
     * Each setting is paired with a *Set flag so the caller can tell "unchanged" from "changed to
     * false or 0"; deleted and notified are plain flags defaulting to false.
     */
    private static class GroupSettingsState implements GroupResult {

        private boolean activeSet;
        private boolean active;
        private boolean nameSet;
        private String name;
        private boolean historyDurationSet;
        private long historyDuration;
        private boolean hideMessagesSet;
        private boolean hideMessages;
        private boolean deleted;
        private boolean notified;

        public GroupSettingsState() {
            activeSet = false;
            nameSet = false;
            historyDurationSet = false;
            hideMessagesSet = false;
            deleted = false;
            notified = false;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; Parcel carries no field
         * names, so reordering either side corrupts every later field.
         */
        private GroupSettingsState(Parcel in) {
            activeSet = ParcelUtils.readBoolean(in);
            active = ParcelUtils.readBoolean(in);

            nameSet = ParcelUtils.readBoolean(in);
            name = in.readString();

            historyDurationSet = ParcelUtils.readBoolean(in);
            historyDuration = in.readLong();

            hideMessagesSet = ParcelUtils.readBoolean(in);
            hideMessages = ParcelUtils.readBoolean(in);

            deleted = ParcelUtils.readBoolean(in);
            notified = ParcelUtils.readBoolean(in);
        }

        private void setActive(boolean active) {
            activeSet = true;
            this.active = active;
        }

        @Override
        public boolean isActiveSet() {
            return activeSet;
        }

        @Override
        public boolean isActive() {
            // Throws unless setActive was called. getName checks nameSet the same way.
            Preconditions.checkState(activeSet);
            return active;
        }

        private void setName(String name) {
            nameSet = true;
            this.name = name;
        }

        @Override
        public boolean isNameSet() {
            return nameSet;
        }

        @Override
        public String getName() {
            Preconditions.checkState(nameSet);
            // Also throws if setName was called with null, even though nameSet is then true.
            return Preconditions.checkNotNull(name);
        }

        @Override
        public boolean isHistoryDurationSet() {
            return historyDurationSet;
        }

        @Override
        public long getHistoryDuration() {
            // Unlike isActive and getName, this getter and isHideMessages return the stored value
            // even when nothing was set, which is 0 or false.
            return historyDuration;
        }

        public void setHistoryDuration(long historyDuration) {
            this.historyDuration = historyDuration;
            this.historyDurationSet = true;
        }

        @Override
        public boolean isHideMessagesSet() {
            return hideMessagesSet;
        }

        @Override
        public boolean isHideMessages() {
            return hideMessages;
        }

        public void setHideMessages(boolean hideMessages) {
            this.hideMessages = hideMessages;
            this.hideMessagesSet = true;
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public boolean isNotified() {
            return notified;
        }

        public void setNotified(boolean notified) {
            this.notified = notified;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the value even when its flag is false, which keeps a fixed layout for the
            // reading constructor.
            ParcelUtils.writeBoolean(dest, activeSet);
            ParcelUtils.writeBoolean(dest, active);

            ParcelUtils.writeBoolean(dest, nameSet);
            dest.writeString(name);

            ParcelUtils.writeBoolean(dest, historyDurationSet);
            dest.writeLong(historyDuration);

            ParcelUtils.writeBoolean(dest, hideMessagesSet);
            ParcelUtils.writeBoolean(dest, hideMessages);

            ParcelUtils.writeBoolean(dest, deleted);
            ParcelUtils.writeBoolean(dest, notified);
        }

        /**
         * Typed by the interface so callers can read the extra as a GroupResult without knowing
         * this private class.
         */
        public static final Creator<GroupResult> CREATOR = new Creator<GroupResult>() {
            @Override
            public GroupResult createFromParcel(Parcel source) {
                return new GroupSettingsState(source);
            }

            @Override
            public GroupResult[] newArray(int size) {
                return new GroupSettingsState[size];
            }
        };

    }

    /**
     * Contract for the caller that receives the "result" extra: check each is*Set flag before
     * using the matching value, since isActive and getName throw when theirs is unset.
     */
    public interface GroupResult extends Parcelable {

        boolean isActiveSet();
        boolean isActive();
        boolean isNameSet();
        String getName();
        boolean isHistoryDurationSet();
        long getHistoryDuration();
        boolean isHideMessagesSet();
        boolean isHideMessages();
        boolean isDeleted();
        boolean isNotified();

    }

    /**
     * Builds the launch intent; an instance needs a non-null group, and the chat is optional.
     */
    public static class GroupSettingsIntentBuilder extends ActivityLauncher {

        private final Group group;
        private Chat chat;

        public GroupSettingsIntentBuilder(Activity context, Group group) {
            super(context, GroupSettingsActivity.class);
            this.group = Preconditions.checkNotNull(group);
        }

        public GroupSettingsIntentBuilder setChat(Chat chat) {
            if (chat != null) {
                // A supplied chat must belong to this group (same key); null is accepted and
                // triggers a lookup at launch.
                Preconditions.checkArgument(group.chatKey.equals(chat.key));
            }
            this.chat = chat;
            return this;
        }

        @Override
        protected void addRequirements(LaunchRequirements requirements) {
            // The first requirement always puts the group; the second is satisfied by a supplied
            // chat, otherwise prepare fills it before apply runs.
            requirements.add(new LaunchRequirement() {
                @Override
                protected void apply(Intent intent) {
                    intent.putExtra("group", group);
                }
            }).add(new LaunchRequirement() {
                @Override
                protected boolean isSatisfied() {
                    return chat != null;
                }

                @Override
                protected void prepare() {
                    ChatDao chatDao = CoreManager.getInstance().getChatDao();
                    // If the lookup leaves chat null, the "chat" extra is null and the launched
                    // activity finishes itself in setupContent.
                    chat = chatDao.findByKey(group.chatKey);
                }

                @Override
                protected void apply(Intent intent) {
                    intent.putExtra("chat", chat);
                }
            });
        }
    }

}
