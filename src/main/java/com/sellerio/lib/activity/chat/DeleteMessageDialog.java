/*
 * Asks the user to confirm deleting one message, and can also offer to delete it on the contact's
 * device. The caller finds or creates the dialog with getOrCreate, calls setMessage, can set
 * whether remote delete is available, and registers a listener. The checkbox is shown only while
 * remote delete is available. On OK, the listener gets the message and whether remote delete was
 * both available and checked. The message, availability and checkbox state are kept across
 * recreation through the saved-state Bundle.
 */
package com.sellerio.lib.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.ui.CheckBoxDialogBody;
import com.sellerio.sdk.utils.Preconditions;

public class DeleteMessageDialog extends DialogFragment {

    private AlertDialog dialog;
    /**
     * This is created in onCreateDialog, so it is null until the dialog has been built;
     * refreshCheckbox and setMessage both wait for that.
     */
    private CheckBoxDialogBody deleteCheckbox;

    private Message message;

    private boolean remoteDeleteAvailable = false;

    private DeleteMessageListener confirmListener;

    public void setConfirmListener(DeleteMessageListener listener) {
        this.confirmListener = listener;
    }

    public void setRemoteDeleteAvailable(boolean value) {
        if (this.remoteDeleteAvailable != value) {
            this.remoteDeleteAvailable = value;
            // Before the dialog exists, refreshCheckbox does nothing; onCreateDialog applies the
            // flag once the dialog is built.
            refreshCheckbox();
        }
    }

    private void refreshCheckbox() {
        if (dialog != null) {
            // Passing null to setView removes the checkbox, so the dialog shows only the
            // confirmation text.
            ViewGroup check = remoteDeleteAvailable ? deleteCheckbox.getView() : null;
            dialog.setView(check);
        }
    }

    private final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (confirmListener != null) {
                // The checkbox state counts only while remote delete is offered. For example, a
                // box left checked and then hidden gives false.
                boolean canDeleteRemote = remoteDeleteAvailable
                        && deleteCheckbox.isChecked();
                confirmListener.onDeleteConfirmed(message, canDeleteRemote);
            }
        }
    };

    private final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // setMessage must be called before the dialog is shown.
            Preconditions.checkState(message != null);
        }
    };

    public static DeleteMessageDialog findFragment(Activity activity, String tag) {
        return (DeleteMessageDialog) activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static DeleteMessageDialog getOrCreate(Activity activity, String tag) {
        DeleteMessageDialog dialog = findFragment(activity, tag);
        return dialog == null ? new DeleteMessageDialog() : dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        deleteCheckbox = CheckBoxDialogBody.create(activity);
        deleteCheckbox.setLabelResId(R.string.sf__chat_delete_message_dialog_on_contact_device_checkbox);

        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.sf__chat_delete_message_confirm)
                .setPositiveButton(R.string.sf__ok, okClickListener)
                .setNegativeButton(R.string.sf__cancel, null)
                .create();
        dialog.setOnShowListener(showListener);

        if (savedInstanceState != null) {
            // Restored values replace whatever was set before recreation. The checked state is
            // read only when it was saved, which happens only while remote delete is available.
            message = savedInstanceState.getParcelable("message");
            remoteDeleteAvailable = savedInstanceState.getBoolean("remote_delete_available");

            if (remoteDeleteAvailable) {
                boolean isChecked = savedInstanceState.getBoolean("remote_delete_checked");
                deleteCheckbox.setChecked(isChecked);
            }
        }

        refreshCheckbox();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("message", message);
        outState.putBoolean("remote_delete_available", remoteDeleteAvailable);
        if (remoteDeleteAvailable) {
            // The checked state is saved only while remote delete is available, matching the
            // restore step in onCreateDialog.
            outState.putBoolean("remote_delete_checked", deleteCheckbox.isChecked());
        }
    }

    public void setMessage(Message message) {
        // This compares references. A different message resets the checkbox to unchecked, so a new
        // message never inherits the last choice. Passing the same object again does nothing.
        if (this.message != message) {
            this.message = Preconditions.checkNotNull(message);

            if (deleteCheckbox != null) {
                deleteCheckbox.setChecked(false);
            }
        }
    }

    public interface DeleteMessageListener {
        void onDeleteConfirmed(Message message, boolean alsoRemote);
    }
}
