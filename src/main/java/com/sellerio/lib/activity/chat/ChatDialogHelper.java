/*
 * Dismisses an optional alert dialog only when one is set; the nested callback interface declares
 * no methods.
 */
package com.sellerio.lib.activity.chat;

import android.app.AlertDialog;

public class ChatDialogHelper {

    private AlertDialog dialog;

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface DialogCallback {
    }

}
