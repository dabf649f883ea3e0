/*
 * Accepts the field's text when it matches Patterns.EMAIL_ADDRESS, with an opt-in exception for
 * empty text; the error string comes from a resource id.
 */
package com.sellerio.lib.ui.validation;

import android.content.res.Resources;
import android.util.Patterns;

import com.sellerio.lib.ui.ValidatedEditText;

public class EmailValidator extends Validator {

    private final int messageResId;
    private final boolean allowEmpty;


    public EmailValidator(int messageResId, boolean allowEmpty) {
        this.messageResId = messageResId;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public boolean validate(ValidatedEditText editText) {
        String text = editText.getTrimmedText();
        // With allowEmpty false, empty text is not accepted here and falls through to the pattern
        // check instead.
        if (allowEmpty && text.isEmpty()) {
            return true;
        }
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    @Override
    public String getErrorMessage(Resources resources) {
        return resources.getString(messageResId);
    }
}
