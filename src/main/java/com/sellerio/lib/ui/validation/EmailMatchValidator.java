/*
 * Accepts a field's text as an email only when it matches Patterns.EMAIL_ADDRESS and, after
 * setExpectedValue, only when EmailUtils.getDomain of it equals that value; text with no "@"
 * passes unless setStrict(true) was called. The setters return this, so they chain after the
 * constructor.
 */
package com.sellerio.lib.ui.validation;

import android.content.res.Resources;
import android.util.Patterns;

import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.sdk.utils.Preconditions;

public class EmailMatchValidator extends Validator {

    private final int messageResId;
    /**
     * When false, text without "@" such as "abc" is accepted with no email check at all; when
     * true, that same text fails.
     */
    private boolean strict = false;

    /**
     * Stays null until setExpectedValue, which checks it with checkNotEmpty; while it is null, any
     * well-formed address passes.
     */
    private String expectedValue;

    public EmailMatchValidator(int messageResId) {
        this.messageResId = messageResId;
    }

    public EmailMatchValidator setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public EmailMatchValidator setExpectedValue(String expectedValue) {
        this.expectedValue = Preconditions.checkNotEmpty(expectedValue);
        return this;
    }

    @Override
    public boolean validate(ValidatedEditText editText) {
        String text = editText.getTrimmedText();
        if (text.contains("@")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                return false;
            }
            if (expectedValue == null) {
                return true;
            }
            String domain = EmailUtils.getDomain(text);
            // String.equals is case-sensitive, so an expected "Example.com" does not match a
            // domain "example.com".
            return expectedValue.equals(domain);
        }
        return !strict;
    }

    @Override
    public String getErrorMessage(Resources resources) {
        return resources.getString(messageResId);
    }
}
