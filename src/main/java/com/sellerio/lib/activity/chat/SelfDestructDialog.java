/*
 * Lets the user choose a self-destruct timeout from a fixed list and reports it in seconds. The
 * position of an item in the string array resource is also its index into TIMEOUT_SECONDS, so
 * selectedIndex chooses both the highlighted row and the value that is reported. Callers can
 * preselect a value with selectTimeout. Each tap updates the index, OK sends the timeout at that
 * index to the listener, and the index survives recreation through saved state.
 */
package com.sellerio.lib.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sellerio.lib.R;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.util.concurrent.TimeUnit;

public class SelfDestructDialog extends DialogFragment {

    /**
     * The values in seconds are 0, 5, 15, 30, 60, 300, 900, 1800, 3600, 10800, 86400, 259200,
     * 604800 and 2592000. The order and count must match R.array.sf__self_destruct_timeout item by
     * item.
     */
    private static final long[] TIMEOUT_SECONDS = {
            0,
            TimeUnit.SECONDS.toSeconds(5),
            TimeUnit.SECONDS.toSeconds(15),
            TimeUnit.SECONDS.toSeconds(30),
            TimeUnit.MINUTES.toSeconds(1),
            TimeUnit.MINUTES.toSeconds(5),
            TimeUnit.MINUTES.toSeconds(15),
            TimeUnit.MINUTES.toSeconds(30),
            TimeUnit.HOURS.toSeconds(1),
            TimeUnit.HOURS.toSeconds(3),
            TimeUnit.DAYS.toSeconds(1),
            TimeUnit.DAYS.toSeconds(3),
            TimeUnit.DAYS.toSeconds(7),
            TimeUnit.DAYS.toSeconds(30),
    };

    private SelfDestructListener listener;

    /**
     * This starts at 0, the first entry (zero seconds), until selectTimeout, a tap or a restored
     * state changes it.
     */
    private int selectedIndex = 0;

    public static SelfDestructDialog findFragment(Activity activity, String tag) {
        return (SelfDestructDialog) activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static SelfDestructDialog getOrCreate(Activity activity, String tag) {
        SelfDestructDialog dialog = findFragment(activity, tag);
        return dialog == null ? new SelfDestructDialog() : dialog;
    }

    public void setListener(SelfDestructListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved index overrides any selectTimeout call made before this dialog was
            // recreated.
            selectedIndex = savedInstanceState.getInt("selected_item_index");
        }
        String[] items = getResources().getStringArray(R.array.sf__self_destruct_timeout);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sf__chat_self_destruct_dialog_title)
                .setSingleChoiceItems(items, selectedIndex, choiceListener)
                .setPositiveButton(R.string.sf__ok, confirmListener)
                .setNegativeButton(R.string.sf__cancel, null)
                .setCancelable(true)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_item_index", selectedIndex);
    }

    public void selectTimeout(long selectedTimeoutSeconds) {
        Preconditions.checkArgument(selectedTimeoutSeconds >= 0);
        // Only exact table values are accepted. For example, 300 gives index 5, while 120 is not
        // in the table and fails the state check.
        selectedIndex = ArrayUtils.indexOf(TIMEOUT_SECONDS, selectedTimeoutSeconds);
        Preconditions.checkState(selectedIndex >= 0);
    }

    private final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the position of the tapped row, so it is also a valid index into
            // TIMEOUT_SECONDS.
            selectedIndex = which;
        }
    };

    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                // The listener receives the last tapped or preselected value only when OK is
                // pressed; cancelling reports nothing.
                long selectedTimeoutSeconds = TIMEOUT_SECONDS[selectedIndex];
                listener.onTimeoutSelected(selectedTimeoutSeconds);
            }
        }
    };

    public interface SelfDestructListener {
        void onTimeoutSelected(long seconds);
    }
}
