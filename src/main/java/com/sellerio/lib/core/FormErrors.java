/*
 * Static factories that pair each form validator type with the string resource for its error
 * message, covering blank fields, malformed email addresses and names that fail the email match
 * check.
 */
package com.sellerio.lib.core;

import android.support.annotation.NonNull;

import com.sellerio.lib.R;
import com.sellerio.lib.ui.validation.EmailMatchValidator;
import com.sellerio.lib.ui.validation.EmailValidator;
import com.sellerio.lib.ui.validation.RequiredValidator;

/**
 * Creates validator objects with their error messages
 */
public class FormErrors {

    @NonNull
    public static RequiredValidator createBlankFieldError() {
        return new RequiredValidator(R.string.sf__field_cannot_be_blank);
    }

    @NonNull
    public static EmailValidator createInvalidEmailError(boolean isRequired) {
        // The validator receives the negation of isRequired, so passing true hands it false.
        return new EmailValidator(R.string.sf__field_invalid_email, !isRequired);
    }

    @NonNull
    public static EmailMatchValidator createIncorrectNameError() {
        return new EmailMatchValidator(R.string.sf__name_is_incorrect);
    }

}
