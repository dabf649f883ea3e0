/*
 * Fails on empty text and reports through isOptional whether the field may be left empty; getIcon
 * is overridden to return null instead of throwing.
 */
package com.sellerio.lib.ui.validation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.sellerio.lib.ui.ValidatedEditText;

public class RequiredValidator extends Validator {

    private final int messageResId;
    private final boolean required;

    public RequiredValidator(int messageResId) {
        // Defaults to required, so isOptional returns false.
        this(messageResId, true);
    }

    public RequiredValidator(int messageResId, boolean required) {
        this.messageResId = messageResId;
        this.required = required;
    }

    @Override
    public boolean validate(ValidatedEditText editText) {
        String text = editText.getTrimmedText();
        // The required flag is not consulted here: empty text fails even when the validator was
        // built as optional.
        return !text.isEmpty();
    }

    @Override
    public String getErrorMessage(Resources resources) {
        return resources.getString(messageResId);
    }

    @Override
    public boolean isOptional() {
        return !required;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }
}
