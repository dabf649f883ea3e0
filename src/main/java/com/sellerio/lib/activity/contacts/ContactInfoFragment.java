/*
 * Shows one contact, chosen by id, along with its chat settings. The screen supports renaming,
 * avatar editing, adding the contact, deleting history and opening a chat. Loading runs on the
 * core executor and returns a User and Chat pair. That pair, like every edit, goes through this
 * fragment's own ProgressHelper as a TaskResult subclass, which the matching @Subscribe onEvent
 * method receives. Successful changes are forwarded to an optional ContactInfoListener.
 * setContactId may be called before or after onStart, but a load starts only when the fragment is
 * started and the id is positive. Between onStart and onStop the fragment is also registered on
 * the core event bus, where PairedStatusRequest updates refresh the last-online row.
 */
package com.sellerio.lib.activity.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bolts.Task;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.AvatarEditorActivity;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarSource;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.avatar.ContactAvatarSource2;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.ContactManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatFlag;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.PairedStatusRequest;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.ViewUtils;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class ContactInfoFragment extends Fragment {
	private ContactInfoListener listener;
	private ProgressHelper taskRunner;
	private ContactManager contactRepository;
	private TextView jidText;
	private ContactHeader header;
	private AvatarManager avatarManager;
	private User contact;
	/**
	 * Set in onStart; loadContact and setContactId check it so no load is started before the
	 * fragment is started.
	 */
	private boolean started = false;
	/**
	 * 0 means no contact has been chosen yet; setContactId accepts only positive ids.
	 */
	private long contactId = 0;
	/**
	 * Makes the header name be written only on the first bind after a new id, so later rebinds,
	 * such as the one after adding the contact, leave the name field as it is.
	 */
	private boolean firstBind = true;
	/**
	 * The Chat loaded together with the contact; it feeds the chat settings holder.
	 */
	private Chat contactInfo;
	private ContactSettingsHolder chatSettings;
	private AppCompatButton addContactButton;
	private View lastOnlineRow;
	private TextView lastOnlineText;

	public void setListener(ContactInfoListener listener) {
		this.listener = listener;
	}

	public interface ContactInfoListener {
		void onHistoryDeleted();

		void onHistoryDurationChanged(long historyDuration);

		void onAvatarChanged(Avatar avatar);

		void onNameChanged(String name);

		void onHideMessagesChanged(boolean hideMessages);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CoreManager core = CoreManager.getInstance();
		this.contactRepository = core.getContactManager();

		Activity activity = getActivity();
		// Created here, before any view exists, so setContactId, which calls taskRunner.cancel, is
		// usable once onCreate has run.
		taskRunner = new ProgressHelper(activity);
		avatarManager = new AvatarManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sf__contact_info_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View headerView = view.findViewById(R.id.contact_info_header);
		header = new ContactHeader(headerView, getActivity(), headerListener);

		jidText = (TextView) view.findViewById(R.id.jid);

		lastOnlineRow = view.findViewById(R.id.last_online_row);
		lastOnlineText = (TextView) lastOnlineRow.findViewById(R.id.last_online_time);

		View chatSettingsView = view.findViewById(R.id.chat_settings);
		this.chatSettings = new ContactSettingsHolder(chatSettingsView);
		chatSettings.setListener(chatSettingsListener);

		addContactButton = (AppCompatButton) view.findViewById(R.id.add_contact_button);
		addContactButton.setOnClickListener(addContactClickListener);

		Button deleteHistoryButton = (Button) view.findViewById(R.id.delete_history_button);
		deleteHistoryButton.setOnClickListener(deleteHistoryClickListener);

		FloatingActionButton chatButton = (FloatingActionButton) view.findViewById(R.id.chat_button);
		chatButton.setOnClickListener(chatClickListener);

		// A host activity can hide the open-chat button by putting this boolean extra on its
		// intent; it defaults to shown.
		if (getActivity().getIntent().getBooleanExtra("hide-open-chat-button", false)) {
			chatButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Forwards settings changes to the outer listener only if one has been set; otherwise they are
	 * dropped.
	 */
	private final ContactSettingsHolder.SettingsListener chatSettingsListener = new ContactSettingsHolder.SettingsListener() {
		@Override
		public void onHistoryDurationChanged(long historyDuration) {
			if (listener != null) {
				listener.onHistoryDurationChanged(historyDuration);
			}
		}

		@Override
		public void onHideMessagesChanged(boolean hideMessages) {
			if (listener != null) {
				listener.onHideMessagesChanged(hideMessages);
			}
		}
	};

	private final View.OnClickListener chatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (contact != null) {
				ChatActivity.ChatIntentBuilder builder = new ChatActivity.ChatIntentBuilder(getActivity());
				builder.withUser(contact).start();
			}
		}
	};

	private final View.OnClickListener deleteHistoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (contact != null) {
				confirmDeleteHistory();
			}
		}
	};

	private final View.OnClickListener addContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialogs.DecisionDialogListener listener = new Dialogs.DecisionDialogListener() {
				@Override
				public void onAccepted() {
					// The contact may still be unloaded when the user confirms, in which case
					// nothing happens.
					if (contact == null) {
						return;
					}
					// Passes 0 as the second argument, whereas AddContactFragment passes 5000L.
					Task<User> task = contactRepository.addContact(contact.jid, 0);
					taskRunner.prepare(task, new ContactAddResultEvent())
							.setCancelable(false)
							.setMessage(R.string.sf__Loading)
							.execute();
				}
			};

			Dialogs.showDecisionDialog(getActivity(),
					R.string.sf__contact_info_add_contact_confirm,
					listener);
		}
	};

	private final ContactHeader.ContactSelectListener headerListener = new ContactHeader.ContactSelectListener() {
		@Override
		public void onNameSubmitted(String name) {
			if (contact != null) {
				// A rename is ignored while another is pending or when the submitted name equals
				// the current one; the existing avatar is sent unchanged with the new name.
				if (!taskRunner.hasTask(NameChangedEvent.class)) {
					if (!name.equals(contact.name)) {
						Avatar avatar = contact.getAvatar();
						Task<Void> task = contactRepository.updateContact(contact.jid, name, avatar);
						NameChangedEvent event = new NameChangedEvent(name);
						taskRunner.prepare(task, event).setMessage(R.string.sf__Loading).setCancelable(false).execute();

						// The update is logged when the task starts, not when it succeeds.
						CoreManager.getInstance().getEventLogger().logRemoteDisplayNameUpdated();
					}
				}
			}
		}

		@Override
		public void onActionEdit() {
			// The current contact is passed as the user extra and may still be null if loading has
			// not finished.
			Intent intent = new Intent(getActivity(), AvatarEditorActivity.class);
			intent.putExtra("user", contact);
			// The upload path is passed as a template whose placeholders are left unfilled here.
			intent.putExtra("uploadPath", "cognito/demoapp/{identity_id}/{file_name}");
			startActivityForResult(intent, RequestCodes.EDIT_AVATAR);
		}
	};

	/**
	 * Reads the contact field at bind time, so each refreshHeader call shows the current avatar.
	 */
	private final ContactHeader.ContactHeaderBinder avatarProvider = new ContactHeader.ContactHeaderBinder() {
		@Override
		public AvatarSource getAvatarSource() {
			return new ContactAvatarSource2(contact);
		}

		@Override
		public void bindAvatar(AvatarView view) {
			avatarManager.bind(view, contact, AvatarSize.LARGE, false);
		}
	};

	/**
	 * Carries the requested name so the handler can apply it to the contact only after the update
	 * succeeds.
	 */
	private static class NameChangedEvent extends TaskResult<Void> {
		private final String name;

		public NameChangedEvent(String name) {
			this.name = Preconditions.checkNotNull(name);
		}

		public String getName() {
			return name;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Must be set before loadContact, otherwise the load would be skipped.
		started = true;

		loadContact();

		avatarManager.start();

		taskRunner.begin(this);

		CoreManager.getInstance().getEventBus().register(this);
	}

	public void applyTheme(ThemeColorizer manager) {
		int color = manager.getPrimaryColor();
		int colorDark = manager.getPrimaryShade();

		ViewUtils.tintButton(addContactButton, color, colorDark);

		chatSettings.attachSettings(manager);
	}

	/**
	 * Does nothing until onStart has run and a positive id is set; setContactId and onStart are
	 * the two callers.
	 */
	private void loadContact() {
		if (started) {
			if (contactId > 0) {
				Task<LoadedContact> task = createLoadTask(contactId);
				taskRunner.execute(task, new ContactInfoLoadEvent());
			}
		}
	}

	private Task<LoadedContact> createLoadTask(final long contactId) {
		final CoreManager core = CoreManager.getInstance();

		return Tasks.runCallableOnMain(core.getExecutor(),
				new Callable<LoadedContact>() {
					@Override
					public LoadedContact call() throws Exception {
						// A missing user makes checkNotNull throw inside the callable, so the
						// failure reaches onEvent as an error rather than a null result.
						User contact = core.getUserDao().findById(contactId);
						Preconditions.checkNotNull(contact);

						// A chat is created for the contact if none exists yet, so the settings
						// always have a Chat to bind.
						Chat contactInfo = core.getOtrStatusManager().findOrCreateChat(contact.id);
						return new LoadedContact(contact, contactInfo);
					}
				});
	}

	private static class LoadedContact {
		public final User contact;
		public final Chat info;

		public LoadedContact(User contact, Chat contactInfo) {
			this.contact = Preconditions.checkNotNull(contact);
			this.info = Preconditions.checkNotNull(contactInfo);
		}
	}

	private static class ContactInfoLoadEvent extends TaskResult<LoadedContact> {

	}

	@Subscribe
	public void onEvent(ContactInfoLoadEvent event) {
		// Both fields are set before bindContact, which requires both to be non-null.
		if (event.isSucceeded()) {
			LoadedContact result = event.requireResult();

			this.contact = result.contact;
			this.contactInfo = result.info;
			bindContact();
		} else if (event.hasError()) {
			event.printError();
			ActivityNavigator.showError(getActivity());
		}
	}

	@Override
	public void onStop() {
		CoreManager.getInstance().getEventBus().unregister(this);

		// The delete-history dialog is dismissed so it does not outlive the stopped fragment; the
		// field is cleared for the next time.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		taskRunner.end(this);

		avatarManager.stop();

		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only avatar-editor results are handled here; any other request code is passed to the
		// superclass.
		if (requestCode == RequestCodes.EDIT_AVATAR) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				AvatarEditorActivity.EditorResult resultData
						= (AvatarEditorActivity.EditorResult) data.getParcelableExtra("result");
				if (resultData != null) {
					if (resultData.isSuccess()) {
						Avatar avatar = resultData.getAvatar();

						contact.setAvatar(avatar);
						refreshHeader();

						if (listener != null) {
							listener.onAvatarChanged(avatar);
						}
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setContactId(long id) {
		Preconditions.checkArgument(id > 0);
		// Setting the same id again does nothing. A new id cancels any pending load, so a result
		// for the old contact cannot overwrite the new one.
		if (this.contactId != id) {
			taskRunner.cancel(ContactInfoLoadEvent.class);
			this.contactId = id;
			firstBind = true;
			if (started) {
				loadContact();
			}
		}
	}

	private void bindContact() {
		Preconditions.checkNotNull(contact);
		Preconditions.checkNotNull(contactInfo);

		if (firstBind) {
			header.setName(contact.name);
			firstBind = false;
		}

		CoreManager core = CoreManager.getInstance();

		// True when the contact is already in the contact manager; only then are name editing and
		// the EDIT action enabled, otherwise the action mode is cleared to null.
		boolean isFriendRequest = core.getContactManager().hasContact(contact.jid);
		header.setActionMode(isFriendRequest ? ContactActionHolder.ActionMode.EDIT : null);
		header.setNameEnabled(isFriendRequest);

		jidText.setText(contact.jid);

		refreshHeader();
		updateLastOnline();

		chatSettings.setContact(contactInfo);

		updateAddButtonVisibility();
	}

	/**
	 * The add button is shown only for someone not yet in the contacts, and it hides after a
	 * successful add triggers a rebind.
	 */
	private void updateAddButtonVisibility() {
		if (contact != null) {
			boolean added = contactRepository.hasContact(contact.jid);
			int visibility = added ? View.GONE : View.VISIBLE;
			addContactButton.setVisibility(visibility);
		}
	}

	private void updateLastOnline() {
		// the row is only shown for contacts that are currently offline
		if (contactRepository.hasContact(contact.jid) && !contactRepository.isOnline(contact.jid)) {
			// A null last-online time, for example after a status update with no flag, shows the
			// never-seen-online text.
			String info = (contact.lastOnlineTime != null)
					? DateFormats.formatTimeOfDay(contact.lastOnlineTime)
					: getActivity().getString(R.string.sf__contact_info_never_seen_online);
			lastOnlineText.setText(info);
			lastOnlineRow.setVisibility(View.VISIBLE);
		} else {
			lastOnlineRow.setVisibility(View.GONE);
		}
	}

	private void refreshHeader() {
		header.bind(avatarProvider);
	}

	/**
	 * Kept so onStop can dismiss the confirmation if it is still showing.
	 */
	private AlertDialog confirmDialog;

	private void confirmDeleteHistory() {
		// The contact is captured now, so the delete targets the user shown when the dialog opened
		// even if the field changes before confirmation.
		final User target = Preconditions.checkNotNull(contact);

		Dialogs.DecisionDialogListener confirmDialogListener = new Dialogs.DecisionDialogListener() {
			@Override
			public void onAccepted() {
				Task<Void> task = createDeleteHistoryTask(target);
				taskRunner.execute(task, new HistoryDeletedEvent());
			}
		};

		int messageId = R.string.sf__chat_info_confirm_delete_history;
		this.confirmDialog = Dialogs.showDecisionDialog(getActivity(), messageId, confirmDialogListener);
	}

	private Task<Void> createDeleteHistoryTask(final User user) {
		final CoreManager core = CoreManager.getInstance();

		return Tasks.runCallable(core.getExecutor(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// If the user has no chat, nothing is deleted and the task still succeeds,
						// so the history-deleted message is shown anyway.
						Chat contactInfo = core.getChatDao().findByUserId(user.id);
						if (contactInfo != null) {
							core.getMessageStore().deleteChatMessages(contactInfo.id);
						}
						return null;
					}
				});
	}

	private static class HistoryDeletedEvent extends TaskResult<Void> {

	}

	private static class ContactAddResultEvent extends TaskResult<User> {

	}

	@Subscribe
	public void onEvent(ContactAddResultEvent event) {
		Activity activity = getActivity();

		if (event.isSucceeded()) {
			ActivityNavigator.showToast(activity, R.string.sf__contact_info_add_contact_succeed);
			// The returned User is not used; rebinding re-reads hasContact, which updates the
			// action mode, name field, last-online row and add button.
			bindContact();
		} else if (event.hasError()) {
			event.printError();
			ActivityNavigator.showError(activity);
		}
	}

	@Subscribe
	public void onEvent(HistoryDeletedEvent event) {
		Activity activity = getActivity();

		if (event.isSucceeded()) {
			ActivityNavigator.showMessage(activity, R.string.sf__chat_info_history_deleted);

			if (listener != null) {
				listener.onHistoryDeleted();
			}
		} else if (event.hasError()) {
			event.printError();
			ActivityNavigator.showError(activity);
		}
	}

	@Subscribe
	public void onEvent(NameChangedEvent event) {
		if (event.isSucceeded()) {
			contact.name = event.getName();
			refreshHeader();

			if (listener != null) {
				listener.onNameChanged(contact.name);
			}
		} else if (!event.isCancelled()) {
			event.printError();
			ActivityNavigator.showError(getActivity());
		}
	}

	@Subscribe
	public void onEvent(PairedStatusRequest statusUpdate) {
		String userJid = statusUpdate.getId();
		if (contact == null) {
			return;
		}
		// Updates for other users, or those arriving before the contact loads, are ignored.
		if (!contact.jid.equals(userJid)) {
			return;
		}
		ChatFlag status = statusUpdate.getSecond();
		// The last-online time is built from the status flag's getChatId value through DateTime's
		// constructor; a null flag leaves the time unset.
		DateTime lastOnlineTime = (status != null) ? new DateTime(status.getChatId()) : null;
		contact.lastOnlineTime = lastOnlineTime;

		updateLastOnline();
	}
}
