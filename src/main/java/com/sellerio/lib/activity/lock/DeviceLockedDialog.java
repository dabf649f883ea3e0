/*
 * Shows a dialog that cannot be dismissed while the device is locked. Pressing OK logs out through
 * CoreManager. Every key event is consumed and sends the user to the home screen instead. The
 * dialog cannot be cancelled, whether by the back key or by a touch outside it.
 */
package com.sellerio.lib.activity.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;

public class DeviceLockedDialog extends DialogFragment {

    private final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CoreManager.getInstance().logout();
        }
    };

    // Any key press sends the user to the home screen instead of closing the dialog.
    private final DialogInterface.OnKeyListener homeKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK launches the home screen in its own task instead of on top of
            // this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
    };

    public static DeviceLockedDialog getOrCreate(Activity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // This reuses the instance already registered under the tag, so the same dialog is not
        // added twice.
        return fragment != null ? (DeviceLockedDialog) fragment : new DeviceLockedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.sf__device_locked_dialog_message)
                .setPositiveButton(R.string.sf__ok, okListener)
                .setOnKeyListener(homeKeyListener)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
