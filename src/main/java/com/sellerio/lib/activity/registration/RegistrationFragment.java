/*
 * Third registration step: it collects a nickname and an email, then sends the whole draft to the
 * server. onViewCreated fills the fields from the shared draft and attaches validators and
 * listeners. Every text or checkbox change runs updateNextStepState, which enables Next only when
 * both fields pass and the terms box is checked. onNextClicked writes the trimmed values back into
 * the draft, builds a RegisterBody and runs the REST call on the core executor through the request
 * manager. onEvent(RegisterResult) handles the outcome: success opens the completion activity,
 * whose return in onActivityResult finishes the host activity with the draft.
 */
package com.sellerio.lib.activity.registration;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.RegistrationCompleteActivity;
import com.sellerio.lib.androidex.HtmlTextView;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.AppConstants;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.rest.api.Alias;
import com.sellerio.lib.rest.api.RegisterBody;
import com.sellerio.lib.rest.api.RegisterResponse;
import com.sellerio.lib.rest.api.exception.AlreadyExistsException;
import com.sellerio.lib.ui.CheckedListener;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.ui.validation.MinLengthValidator;
import com.sellerio.lib.ui.validation.Validator;

import java.util.Collections;
import java.util.concurrent.Callable;

import bolts.Task;

public class RegistrationFragment extends RegistrationStepFragment {
	private ValidatedEditText nicknameValidator;
	private ValidatedEditText emailValidator;

	private HtmlTextView agreeText;
	private CheckBox agreeCheckBox;

	@Override
	public int getStepNumber() {
		return 3;
	}

	// this fragment itself receives the events
	@Override
	protected Object getEventSubscriber() {
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sf__register_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The draft is shared across steps, so the fields start with whatever earlier steps or a
		// previous visit stored in it.
		RegistrationInfo draft = getDraft();

		{
			EditText e = (EditText) view.findViewById(R.id.nickname_input);
			nicknameValidator = new ValidatedEditText(e);
			nicknameValidator.setText(draft.getDisplayName());
			nicknameValidator.addValidator(FormErrors.createBlankFieldError());
			nicknameValidator.addValidator(nicknameRule);
			nicknameValidator.setValidateOnFocus(true);
			nicknameValidator.setListener(nicknameListener);
		}

		{
			EditText e = (EditText) view.findViewById(R.id.email_input);
			emailValidator = new ValidatedEditText(e);
			emailValidator.setText(draft.getEmail());
			emailValidator.addValidator(FormErrors.createInvalidEmailError(true));
			emailValidator.setValidateOnFocus(true);
			emailValidator.setListener(emailListener);
		}

		{
			agreeText = (HtmlTextView) view.findViewById(R.id.agree_text_view);
			agreeText.setLinkClickListener(termsLinkListener);
			agreeCheckBox = (CheckBox) view.findViewById(R.id.agree_terms_checkbox);
			agreeCheckBox.setOnCheckedChangeListener(agreeCheckedListener);
		}

		// registration request is still in progress
		if (getRequestManager().hasTask(RegisterResult.class)) {
			showProgress();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// This runs after the views restore their text and checked state, so the Next button
		// reflects the restored values and not only the draft.
		updateNextStepState();
	}

	@Override
	protected void onNextClicked() {
		super.onNextClicked();
		// && short-circuits: the email is not validated at all while the nickname fails.
		if (nicknameValidator.validate() && emailValidator.validate()) {
			if (!agreeCheckBox.isChecked()) {
				// A non-null error marks the agreement text, and nothing is sent until the box is
				// checked.
				agreeText.setError("");
			}else {
				agreeText.setError(null);

				String email = emailValidator.getTrimmedText();
				String nickname = nicknameValidator.getTrimmedText();

				// Values go into the draft before the request because the success handler and the
				// completion activity read them from it.
				RegistrationInfo draft = getDraft();
				draft.setEmail(email);
				draft.setDisplayName(nickname);

				showProgress();
				Task<RegisterResponse> task = registerAccount(toRegisterBody(draft));
				// The task is handed over with a RegisterResult, which is the type that onEvent
				// subscribes to and the type that hasTask checks in onViewCreated.
				getRequestManager().execute(task, new RegisterResult());
			}
		}
	}

	private final ValidatedEditText.TextChangeListener nicknameListener = new ValidatedEditText.TextChangeListener() {
		@Override
		public void notifyAfterTextChanged() {
			updateNextStepState();
		}
	};

	/**
	 * Nicknames shorter than 3 characters fail; the factory ignores minLength, so the message
	 * comes wholly from the string resource.
	 */
	private final Validator nicknameRule = new MinLengthValidator(3, new MinLengthValidator.MessageFactory() {
		@Override
		public String create(Resources res, int minLength) {
			return res.getString(R.string.sf__registration_nickname_is_too_short);
		}
	});

	private final ValidatedEditText.TextChangeListener emailListener = new ValidatedEditText.TextChangeListener() {
		@Override
		public void notifyAfterTextChanged() {
			updateNextStepState();
		}

		@Override
		public boolean shouldConsumeEditorAction() {
			if (isNextStepAvailable()) {
				onNextClicked();
			}
			return false;
		}
	};

	/**
	 * Password and username must already be set by earlier steps, and checkNotNull rejects null.
	 * The body carries one alias whose display name falls back to the username when empty or null,
	 * e.g. username "bob" with display name "" gives alias displayName "bob".
	 */
	private static RegisterBody toRegisterBody(RegistrationInfo draft) {
		final RegisterBody registerBody = new RegisterBody();
		String password = draft.getPassword();
		String username = draft.getUsername();
		String displayName = draft.getDisplayName();

		registerBody.password = checkNotNull(password);
		registerBody.email = draft.getEmail();
		registerBody.promoCode = draft.getPromoCode();
		Alias alias = new Alias();
		alias.username = checkNotNull(username);
		alias.displayName = !TextUtils.isEmpty(displayName) ? displayName : alias.username;
		registerBody.aliases = Collections.singletonList(alias);
		return registerBody;
	}

	/**
	 * Builds a task that runs the REST register call on the core executor; registerBody is
	 * captured as final for the Callable.
	 */
	private Task<RegisterResponse> registerAccount(final RegisterBody registerBody) {
		final CoreManager core = CoreManager.getInstance();
		return Tasks.runCallable(core.getExecutor(), new Callable<RegisterResponse>() {
			@Override
			public RegisterResponse call() throws Exception {
				return register();
			}

			public RegisterResponse register() throws Exception {
				return core.getRestClient().register(registerBody);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code for this request finishes the host with RESULT_OK and the draft under
		// "registration_info"; other request codes are ignored.
		if (requestCode == RequestCodes.REGISTRATION_COMPLETE) {
			// complete registration
			final Intent intent = new Intent();
			intent.putExtra("registration_info", getDraft());
			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	private void updateNextStepState() {
		// Next is enabled only when both fields are valid and the box is checked; any one of them
		// failing disables it.
		boolean enableButton = nicknameValidator.isValid() && emailValidator.isValid();
		boolean checked = agreeCheckBox.isChecked();
		setNextStepAvailable(enableButton && checked);
	}

	@Subscribe
	public void onEvent(RegisterResult e) {
		// Progress is hidden first for every outcome, including a result that neither succeeded
		// nor has an error.
		hideProgress();
		// A successful result takes the success path. The user is stored with the nickname and email
		// from the draft, and the completion screen is opened.
		if (e.isSucceeded()) {
			RegistrationInfo draft = getDraft();
			String email = draft.getEmail();
			String nick = draft.getDisplayName();
			CoreManager.getInstance().getEventLogger().logRegisteredAccount(nick, email);
			final Intent intent = new Intent(getActivity(), RegistrationCompleteActivity.class);
			intent.putExtra("registration_info", draft);
			startActivityForResult(intent, RequestCodes.REGISTRATION_COMPLETE);
		}else if (e.hasError()) {
			Exception error = e.requireError();
			// Name taken: the back stack is popped to and including the entry named "choose_name".
			// Once the message is accepted, the fragment tagged "choose_name" is asked to show the
			// busy-name error.
			if (error instanceof AlreadyExistsException) {
				final FragmentManager fm = getFragmentManager();
				fm.popBackStack("choose_name", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				Dialogs.showMessage(getActivity(), R.string.sf__registration_name_is_busy,
						new Dialogs.DialogListener() {
							@Override
							public void onAccepted() {
								((ChooseNameFragment) fm.findFragmentByTag("choose_name")).showNameBusyError();
							}
						});
			}else {
				// Any other error is printed and reported with a long toast, and the user stays on
				// this step.
				error.printStackTrace();
				Toast.makeText(getActivity(), R.string.sf__registration_cannot_create_account,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private static class RegisterResult extends TaskResult<RegisterResponse> {
	}

	private final HtmlTextView.LinkClickListener termsLinkListener = new HtmlTextView.LinkClickListener() {
		@Override
		public boolean onLinkClick(HtmlTextView view, URLSpan span) {
			// Links are matched by their URL text: "terms" and "policy" open the matching constant
			// URIs with ACTION_VIEW, and any other URL returns false as not handled.
			boolean result = true;
			switch (span.getURL()) {
				case "terms": {
					Intent intent = new Intent(Intent.ACTION_VIEW, AppConstants.termsOfServiceUri);
					startActivity(intent);
					break;
				}
				case "policy": {
					Intent intent = new Intent(Intent.ACTION_VIEW, AppConstants.privacyPolicyUri);
					startActivity(intent);
					break;
				}
				default:
					result = false;
					break;
			}
			return result;
		}
	};

	private final CompoundButton.OnCheckedChangeListener agreeCheckedListener = new CheckedListener() {
		@Override
		protected void onUserChecked(boolean isChecked) {
			updateNextStepState();
		}
	};
}
