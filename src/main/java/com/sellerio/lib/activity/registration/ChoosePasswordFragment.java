/*
 * Second registration step: it collects a password, its confirmation and an optional invitation
 * code, then on Next writes them to the draft and opens the final registration fragment. Next is
 * enabled only while both password fields are valid. This is recomputed on every change to either
 * field and again after view state is restored.
 */
package com.sellerio.lib.activity.registration;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sellerio.lib.R;
import com.sellerio.lib.core.FormErrors;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.ui.validation.Validator;

public class ChoosePasswordFragment extends RegistrationStepFragment {
    private ValidatedEditText passwordInput;
    private ValidatedEditText passwordConfirmInput;
    private ValidatedEditText invitationCodeInput;

    /**
     * Compares trimmed texts, so "abc " confirms "abc". It is attached only to the confirm field
     * and reads the password field at the moment of validation.
     */
    private final Validator passwordMatchValidator = new Validator() {
        @Override
        public boolean validate(ValidatedEditText source) {
            String password = passwordInput.getTrimmedText();
            return source.getTrimmedText().equals(password);
        }

        @Override
        public String getErrorMessage(Resources resources) {
            return resources.getString(R.string.sf__registration_password_confirm_not_match);
        }
    };
    private final ValidatedEditText.TextChangeListener passwordListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public void notifyAfterTextChanged() {
            updateNextStepAvailability();
        }
    };
    private final ValidatedEditText.TextChangeListener confirmListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public void notifyAfterTextChanged() {
            updateNextStepAvailability();
        }
    };
    private final ValidatedEditText.TextChangeListener invitationCodeListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public boolean shouldConsumeEditorAction() {
            // The keyboard action in the last field submits when Next is enabled, and returns
            // false so the action is not consumed.
            if (isNextStepAvailable()) onNextClicked();
            return false;
        }
    };

    @Override
    public int getStepNumber() {
        return 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.sf__choose_password_fragment, container, false);
        RegistrationInfo draft = getDraft();

        EditText editText1 = (EditText) res.findViewById(R.id.password_input);
        passwordInput = new ValidatedEditText(editText1);
        passwordInput.setText(draft.getPassword());
        passwordInput.setDebounceMs(2000);
        passwordInput.addValidator(FormErrors.createBlankFieldError());
        passwordInput.setValidateOnFocus(true);
        passwordInput.setListener(passwordListener);

        EditText editText2 = (EditText) res.findViewById(R.id.password_confirm_input);
        passwordConfirmInput = new ValidatedEditText(editText2);
        passwordConfirmInput.setText(passwordInput.getText());
        passwordConfirmInput.setDebounceMs(2000);
        passwordConfirmInput.addValidator(passwordMatchValidator);
        passwordConfirmInput.setValidateOnFocus(true);
        passwordConfirmInput.setListener(confirmListener);

        String invitationCode = draft.getPromoCode();
        EditText editText = (EditText) res.findViewById(R.id.invitation_code_input);
        invitationCodeInput = new ValidatedEditText(editText);
        invitationCodeInput.setText(invitationCode);
        invitationCodeInput.setListener(invitationCodeListener);

        return res;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored field text may differ from what onCreateView set, so availability is
        // computed again here.
        updateNextStepAvailability();
    }

    @Override
    protected void onNextClicked() {
        // The && short-circuits: when the password is invalid, the confirmation is not validated
        // and nothing is stored.
        if (passwordInput.validate() && passwordConfirmInput.validate()) {
            String password = passwordInput.getTrimmedText();
            String invitationCode = invitationCodeInput.getTrimmedText();
            // An empty code is stored as null, so the draft carries no promo code rather than an
            // empty one.
            if (invitationCode.isEmpty()) invitationCode = null;

            RegistrationInfo draft = getDraft();
            draft.setPassword(password);
            draft.setPromoCode(invitationCode);

            openStep(new RegistrationFragment(), "register");
        }
    }

    private void updateNextStepAvailability() {
        setNextStepAvailable(passwordInput.isValid() && passwordConfirmInput.isValid());
    }
}
