/*
 * Lets the user add a contact by typing only the local part of an address, with the account domain
 * from the account store shown as a fixed suffix. The add button validates the input, appends the
 * domain if it is missing, and refuses the user's own JID. Otherwise it starts an addContact task
 * through the host activity's ProgressHelper. The result arrives as an AddContactEvent in onEvent:
 * on success the new User is handed to the host activity, and on failure the error type picks a
 * message. The invite button shares a text invitation. The host must be an AddContactActivity, and
 * onActivityCreated must run before onStart uses taskRunner.
 */
package com.sellerio.lib.activity.contacts;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddContactActivity;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.AppConstants;
import com.sellerio.lib.core.ContactManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.error.UserException;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.ui.validation.EmailMatchValidator;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.EmailUtils;

public class AddContactFragment extends Fragment {
	/**
	 * Set to the host activity in onActivityCreated, so the host class itself receives
	 * onContactAdded.
	 */
	private ContactAddedListener listener;
	private ValidatedEditText jidInput;
	private ProgressHelper taskRunner;
	private AppCompatButton addButton;
	private Button inviteButton;

	public interface ContactAddedListener {
		void onContactAdded(User contact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sf__add_contact_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CoreManager core = CoreManager.getInstance();
		String domain = core.getAccountStore().getDomain();

		// The validator is given the account domain as its expected value, with strict mode turned
		// off; it is added after the blank-field check.
		EmailMatchValidator jidValidator = FormErrors.createIncorrectNameError()
				.setStrict(false)
				.setExpectedValue(domain);

		EditText jidField = (EditText) view.findViewById(R.id.jid_field);
		jidInput = new ValidatedEditText(jidField);
		jidInput.addValidator(FormErrors.createBlankFieldError());
		jidInput.addValidator(jidValidator);

		String domainSuffix = EmailUtils.prefixWithAt(domain);
		TextView jidSuffixField = (TextView) view.findViewById(R.id.jid_suffix_field);
		jidSuffixField.setText(domainSuffix);

		addButton = (AppCompatButton) view.findViewById(R.id.add_button);
		addButton.setOnClickListener(addClickListener);

		inviteButton = (Button) view.findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(inviteClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast throws if the fragment is hosted elsewhere; the progress helper is shared with
		// the activity rather than created here.
		AddContactActivity activity = (AddContactActivity) getActivity();
		taskRunner = activity.getProgressHelper();
		listener = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with end(this) in onStop, so the helper works with this fragment only between
		// onStart and onStop.
		taskRunner.begin(this);
	}

	@Override
	public void onStop() {
		taskRunner.end(this);
		super.onStop();
	}

	/**
	 * Touches views found in onViewCreated, so it must not be called before the view exists.
	 */
	public void applyTheme(ThemeColorizer manager) {
		manager.applyButtonTheme(addButton);

		int color = manager.getPrimaryColor();
		inviteButton.setTextColor(color);
	}

	/**
	 * Needs jidInput, which exists only after onViewCreated.
	 */
	public void setJid(String jid) {
		// only the local part is edited; the domain is shown as a fixed suffix
		String username = EmailUtils.getLocalPart(jid);
		jidInput.setText(username);
	}

	private final View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks while an AddContactEvent task is still pending are ignored, so repeated taps
			// cannot start duplicate requests.
			if (!taskRunner.hasTask(AddContactEvent.class)) {
				if (jidInput.validate()) {
					CoreManager core = CoreManager.getInstance();
					String domain = core.getAccountStore().getDomain();
					String jid = jidInput.getTrimmedText();

					jid = EmailUtils.addDomainIfMissing(jid, domain);

					// The comparison uses the domain-completed JID, so typing just one's own local
					// part is also caught.
					String currentUserJid = core.requireSession().getJid();
					if (jid.equals(currentUserJid)) {
						Dialogs.showMessage(getActivity(), R.string.sf__add_contact_cannot_add_yourself);
					} else {
						ContactManager repository = core.getContactManager();
						// This screen passes 5000L as the second argument, while
						// ContactInfoFragment passes 0.
						Task<User> task = repository.addContact(jid, 5000L);
						taskRunner.prepare(task, new AddContactEvent())
								.setMessage(R.string.sf__Loading)
								.setCancelable(false)
								.execute();
					}
				}
			}
		}
	};

	@Subscribe
	public void onEvent(AddContactEvent event) {
		// Handles three outcomes: success, error, and anything else (for example a cancelled
		// task), which is ignored silently.
		if (event.isSucceeded()) {
			Toast.makeText(getActivity(), R.string.sf__add_contact_succeed, Toast.LENGTH_SHORT)
					.show();

			User contact = event.requireResult();
			listener.onContactAdded(contact);
		} else if (event.hasError()) {
			Exception error = event.requireError();
			error.printStackTrace();

			// Exceptions that are not UserException are treated as GENERAL_ERROR, which falls to
			// the generic failure message.
			UserException.ErrorType errorType = (error instanceof UserException)
					? ((UserException) error).getErrorType()
					: UserException.ErrorType.GENERAL_ERROR;

			int messageId = getErrorMessageId(errorType);
			ActivityNavigator.showMessage(getActivity(), messageId);
		}
	}

	/**
	 * Only USER_ALREADY_EXISTS and USER_DOES_NOT_EXIST get their own text; every other type,
	 * including GENERAL_ERROR, maps to the generic failure string.
	 */
	private static int getErrorMessageId(UserException.ErrorType errorType) {
		switch (errorType) {

			case USER_ALREADY_EXISTS:
				return R.string.sf__add_contact_already_exists;

			case USER_DOES_NOT_EXIST:
				return R.string.sf__add_contact_not_found;

			default:
				return R.string.sf__add_contact_failed;
		}
	}

	private final View.OnClickListener inviteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CoreManager core = CoreManager.getInstance();
			String meJid = core.requireSession().getJid();

			// The link embeds the full JID, while the message body shows only its local part.
			String inviteUrl = AppConstants.inviteUrlTemplate.replace("{jid}", meJid);
			String subject = getString(R.string.sf__contact_invitation_subject);
			String body = getString(R.string.sf__contact_invitation_body)
					.replace("{jid}", EmailUtils.getLocalPart(meJid))
					.replace("{link}", inviteUrl);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);

			// A chooser is shown so the user picks the sending app each time, instead of a default
			// being applied.
			Intent chooser = Intent.createChooser(intent, getString(R.string.sf__add_contact_invite_button));
			startActivity(chooser);
		}
	};

	/**
	 * Used only as a type key: prepare tags the task with it, hasTask checks it, and onEvent
	 * receives it.
	 */
	private static class AddContactEvent extends TaskResult<User> {

	}
}
