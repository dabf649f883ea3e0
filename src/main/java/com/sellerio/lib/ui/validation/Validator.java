/*
 * Base for field checks: subclasses decide validity and error text, while isOptional defaults to
 * false and getIcon throws unless a subclass overrides it.
 */
package com.sellerio.lib.ui.validation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.sellerio.lib.ui.ValidatedEditText;

public abstract class Validator {

    public abstract boolean validate(ValidatedEditText item);

    public abstract String getErrorMessage(Resources resources);

    public boolean isOptional() {
        return false;
    }

    public Drawable getIcon() {
        throw new UnsupportedOperationException("not implemented");
    }
}
