/*
 * Asks the user to confirm cancelling an upload and calls the holder's listener onAction only when
 * they accept.
 */
package com.sellerio.lib.activity.chat.ui;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ui.MessageContentViewHolder.MessageContentListener;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Utility class that shows a dialog for confirmation of upload cancel.
 *
 */
public class UploadCancelHelper {

    private final MessageContentViewHolder item;

    public UploadCancelHelper(MessageContentViewHolder item) {
        this.item = Preconditions.checkNotNull(item);
    }

    /**
     * Returns true when the dialog was shown; false, with nothing shown, when the listener is
     * disabled.
     */
    public boolean confirmCancelUpload() {
        final MessageContentListener listener = item.getListener();
        if (listener.isEnabled()) {
            Dialogs.showYesNoDialog(listener.getContext(),
                    R.string.sf__chat_cancel_upload_confirm,
                    new Dialogs.DecisionDialogListener() {

                        @Override
                        public void onAccepted() {
                            listener.onAction();
                        }

                    });
            return true;
        }
        return false;
    }

}
