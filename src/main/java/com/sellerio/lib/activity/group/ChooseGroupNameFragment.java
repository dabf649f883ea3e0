/*
 * Second step of group creation: names the group and shows the members chosen in the previous
 * step. The members come as a required "members" parcelable list in the arguments. They are copied
 * into an in-memory cursor and shown through a ParticipantsAdapter. The done action validates the
 * name and starts a group-chat creation task through the host's progress helper. The created Group
 * is passed back to the host activity, or an error message is shown.
 */
package com.sellerio.lib.activity.group;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddGroupActivity;
import com.sellerio.lib.androidex.ArrayCursor;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.ChatManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChooseGroupNameFragment extends Fragment {
    private ProgressHelper busRegistry;
    private AddGroupActivity hostActivity;
    private ValidatedEditText nameField;
    /**
     * Created in onViewCreated, started in onStart and stopped in onStop; the participant adapter
     * uses it for avatars.
     */
    private AvatarManager avatarCache;
    /**
     * Set from the arguments in onViewCreated; createGroup maps these to jids.
     */
    private List<User> members;

    /**
     * Invalidates the menu on each edit so the done item's enabled state follows the field.
     */
    private final ValidatedEditText.TextChangeListener nameFieldListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public void notifyAfterTextChanged() {
            getActivity().invalidateOptionsMenu();
        }
    };

    public ChooseGroupNameFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sf__choose_group_name_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AddGroupActivity; its progress helper and action bar are used later.
        hostActivity = (AddGroupActivity) getActivity();
        busRegistry = hostActivity.getProgressHelper();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.avatarCache = new AvatarManager();

        EditText groupNameEditText = (EditText) view.findViewById(R.id.group_name_field);
        nameField = new ValidatedEditText(groupNameEditText);
        nameField.addValidator(FormErrors.createBlankFieldError());
        // Restores the text saved under "groupName" in onSaveInstanceState.
        if (savedInstanceState != null) {
            String groupName = savedInstanceState.getString("groupName");
            nameField.setText(groupName);
        }
        nameField.setListener(nameFieldListener);

        members = getArguments().getParcelableArrayList("members");
        // The arguments must carry "members", or this check fails.
        members = Preconditions.checkNotNull(members);

        // Despite its name this is a cursor, filled row by row from the members.
        MemberRowAdapter cursorWithMembers = new MemberRowAdapter();
        cursorWithMembers.addMembers(members);
        Activity activity = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        RecyclerView membersRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        membersRecyclerView.setLayoutManager(layoutManager);
        ParticipantsAdapter adapter = new ParticipantsAdapter(getActivity(), avatarCache);
        // The adapter reads the in-memory cursor just as it would read a database cursor.
        adapter.swapCursor(cursorWithMembers);
        membersRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Enabled for any non-empty text, spaces included; the validators run in createGroup do
        // the full check.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_done)
                .withIcon(R.drawable.sf__ic_done)
                .withTitle(R.string.sf__done)
                .showAsAction()
                .build()
                .setEnabled(nameField.getText().length() > 0)
                ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sf__menu_action_done) {
            createGroup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("groupName", nameField.getText());
    }

    @Override
    public void onStart() {
        super.onStart();
        avatarCache.start();
        busRegistry.begin(this);
        // Clears the selection-count subtitle that SelectContactsFragment.updateTitle sets on the
        // same action bar in the contact step.
        hostActivity.getActionBarCompat().setSubtitle(null);
    }

    @Override
    public void onStop() {
        busRegistry.end(this);
        avatarCache.stop();
        super.onStop();
    }

    private void createGroup() {
        // Skips the work while the helper reports a GroupResultEvent task, so repeated taps do not
        // start a second creation, or when the name fails validation.
        if (!busRegistry.hasTask(GroupResultEvent.class) && nameField.validate()) {
            String groupName = nameField.getTrimmedText();
            ArrayList<String> memberJids = CollectionUtils.map(members, new Converter<User, String>() {
                @Override
                public String convert(User user) {
                    return user.jid;
                }
            });
            bolts.Task task = CoreManager.getInstance().getChatManager().createGroupChat(groupName, memberJids);
            busRegistry
                    .prepare(task, new GroupResultEvent())
                    .setMessage(R.string.sf__Loading)
                    .setCancelable(false)
                    .execute();
        }
    }

    @Subscribe
    public void onEvent(GroupResultEvent event) {
        if (event.isSucceeded()) {
            Group result = event.requireResult();
            hostActivity.onGroupCreated(result);
        } else if (event.hasError()) {
            Exception error = event.requireError();
            error.printStackTrace();
            // A ChatConflictException gets the participant-limit message; any other error gets the
            // generic one.
            if (error instanceof ChatManager.ChatConflictException) {
                ActivityNavigator.showError(hostActivity, R.string.sf__add_group_participant_limit_exceeded_toast);
            } else {
                ActivityNavigator.showError(hostActivity);
            }
        }
    }

    private static class MemberRowAdapter extends ArrayCursor {
        public MemberRowAdapter() {
            super(User.columns);
        }

        public void addMember(User member) {
            addRow(buildRow(member));
        }

        public void addMembers(Collection<User> members) {
            for (User member : members) {
                addMember(member);
            }
        }

        /**
         * Values must follow the User.columns order: id, jid, name, last-online millis, avatar
         * key.
         */
        private Object[] buildRow(User member) {
            Object[] values = new Object[getColumnCount()];
            values[0] = member.id;
            values[1] = member.jid;
            values[2] = member.name;
            // Null when the last-online time is unknown, since the cursor stores millis rather
            // than the date object.
            values[3] = member.lastOnlineTime != null ? member.lastOnlineTime.getMillis() : null;
            values[4] = member.getAvatarKey();
            return values;
        }
    }

    private static class GroupResultEvent extends TaskResult<Group> {}
}
