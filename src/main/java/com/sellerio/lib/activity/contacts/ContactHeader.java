/*
 * Drives the header of a contact form: a required name field that reports trimmed text, an avatar
 * with an edit/reset action button, and a background image fed from the same avatar source. User
 * actions from the name field and the action button become calls on the single
 * ContactSelectListener given at construction. Every method of that listener does nothing by
 * default, so callers override only the ones they need. bind must be called before any avatar or
 * background image is shown.
 */
package com.sellerio.lib.activity.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sellerio.lib.R;
import com.sellerio.lib.avatar.AvatarBinder;
import com.sellerio.lib.avatar.AvatarSource;
import com.sellerio.lib.ui.ValidatedEditText;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.ui.validation.RequiredValidator;
import com.sellerio.lib.util.KeyboardUtils;
import com.sellerio.sdk.utils.Preconditions;

public class ContactHeader extends ViewWrapper<View> {
    private final Context context;

    /**
     * Lets one object both fill the avatar view and supply the source for the background image.
     */
    public interface ContactHeaderBinder extends ContactActionHolder.AvatarListener {
        AvatarSource getAvatarSource();
    }

    private final ValidatedEditText nameField;

    private final ContactActionHolder avatarHolder;
    private final AvatarBinder backgroundHolder;

    private final ContactSelectListener callbacks;

    public ContactHeader(View view, Context context, ContactSelectListener callbacks) {
        super(view);

        this.context = Preconditions.checkNotNull(context);
        this.callbacks = Preconditions.checkNotNull(callbacks);

        EditText nameView = (EditText) view.findViewById(R.id.name);
        nameField = new ValidatedEditText(nameView);
        nameField.setListener(nameFieldListener);

        // Blank input fails validation, which blocks the onNameSubmitted call in the editor-action
        // handler below.
        nameField.addValidator(new RequiredValidator(R.string.sf__field_cannot_be_blank, false));

        View avatarContainer = view.findViewById(R.id.contact_info_avatar);
        avatarHolder = new ContactActionHolder(avatarContainer);
        avatarHolder.setActionListener(actionListener);

        ImageView background = (ImageView) view.findViewById(R.id.background);
        backgroundHolder = new AvatarBinder(background);
    }

    public void bind(ContactHeaderBinder binder) {
        // The same binder fills the small avatar and, through getAvatarSource, the background, so
        // both show the same contact.
        avatarHolder.bindAvatar(binder);

        AvatarSource source = binder.getAvatarSource();
        backgroundHolder.setSource(source);
    }

    public void setActionMode(ContactActionHolder.ActionMode mode) {
        avatarHolder.setMode(mode);
    }

    public String getName() {
        // Surrounding whitespace is removed, matching the value the callbacks receive.
        return nameField.getTrimmedText();
    }

    public void setName(String name) {
        nameField.setTextWithoutWatcher(name);
    }

    public void setMaxNameLength(int length) {
        EditText nameView = nameField.getView();
        // A positive length caps input with a LengthFilter and switches to a visible-password text
        // type with no suggestions. Zero or a negative value removes every filter and restores
        // plain text input.
        if (length > 0) {
            nameView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(length),
            });
            nameView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            // Set after the input-type change so the field keeps the default font.
            nameView.setTypeface(Typeface.DEFAULT);
        } else {
            nameView.setFilters(new InputFilter[0]);
            nameView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setNameEnabled(boolean enabled) {
        nameField.setEnabledState(enabled);
    }

    public static class ContactSelectListener {
        public void onNameSubmitted(String name) {

        }

        public void onNameChanged(String name) {

        }

        public void onActionEdit() {

        }

        public void onActionReset() {

        }
    }

    private final ValidatedEditText.TextChangeListener nameFieldListener = new ValidatedEditText.TextChangeListener() {
        @Override
        public boolean shouldConsumeEditorAction() {
            // Only a valid name hides the keyboard and is submitted; an invalid one leaves the
            // keyboard open and submits nothing.
            if (nameField.validate()) {
                EditText text = (EditText) nameField.getView();
                KeyboardUtils.hideKeyboard(context, text);

                String name = nameField.getTrimmedText();
                callbacks.onNameSubmitted(name);
            }

            // The action is reported consumed whether or not validation passed, so the editor's
            // default handling never runs.
            return true;
        }

        @Override
        public void notifyTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change reports the trimmed name, so "  Bob " arrives as "Bob".
            String name = nameField.getTrimmedText();
            callbacks.onNameChanged(name);
        }
    };

    private final ContactActionHolder.ActionListener actionListener = new ContactActionHolder.ActionListener() {
        @Override
        public void onEdit() {
            callbacks.onActionEdit();
        }

        @Override
        public void onReset() {
            callbacks.onActionReset();
        }
    };
}
