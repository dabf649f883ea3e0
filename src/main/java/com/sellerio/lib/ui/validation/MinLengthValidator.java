/*
 * Passes text whose length is at least minLength and builds its error message through a
 * caller-supplied factory that receives minLength, so the message can state the limit.
 */
package com.sellerio.lib.ui.validation;

import android.content.res.Resources;

import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.sdk.utils.Preconditions;

public class MinLengthValidator extends Validator {

    public static interface MessageFactory {
        String create(Resources resources, int minLength);
    }

    private final int minLength;
    private final MessageFactory messageFactory;

    public MinLengthValidator(int minLength, MessageFactory messageFactory) {
        this.minLength = minLength;
        this.messageFactory = Preconditions.checkNotNull(messageFactory);
    }

    @Override
    public boolean validate(ValidatedEditText item) {
        String text = item.getTrimmedText();
        // With minLength 3, "ab" fails and "abc" passes; a minLength of 0 or less accepts every
        // text, since length is never negative.
        return text.length() >= minLength;
    }

    @Override
    public String getErrorMessage(Resources resources) {
        return messageFactory.create(resources, minLength);
    }
}
