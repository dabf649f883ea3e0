/*
 * Builds and shows AlertDialogs from either string resource ids or text, and reports the user's
 * choice to a listener. The int overloads resolve ids to strings and forward to the CharSequence
 * overloads, which fill missing button labels with the library's ok and cancel strings before
 * building. showMessage gives a one-button dialog whose listener may be null; showYesNoDialog,
 * showDecisionDialog and showViewDialog all route into showCustomDialog, which adds a negative
 * button and requires a non-null listener. For each outcome the specific callback fires first,
 * then onResult with the matching DialogResult.
 */
package com.sellerio.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.sellerio.lib.R;

public final class Dialogs {

    public static AlertDialog showMessage(Context context, int message) {
        return showMessage(context, message, null, null, null);
    }

    public static AlertDialog showMessage(Context context, int message, DialogListener listener) {
        return showMessage(context, message, null, null, listener);
    }

    /**
     * title and okText are boxed so that null can mean not given; a null title yields a dialog
     * without a title, and a null okText is replaced by the ok string later.
     */
    public static AlertDialog showMessage(Context context, int message, Integer title, Integer okText, DialogListener listener) {
        return showMessage(context, context.getString(message),
                title != null ? context.getString(title) : null,
                okText != null ? context.getString(okText) : null,
                listener);
    }

    public static AlertDialog showMessage(Context context, CharSequence message, CharSequence title, DialogListener listener) {
        // The ok label is resolved here; passing null to the next overload would end up with the
        // same string.
        return showMessage(context, message, title, context.getString(R.string.sf__ok), listener);
    }

    public static AlertDialog showMessage(Context context, CharSequence message, CharSequence title, CharSequence okText, final DialogListener listener) {
        // A null label falls back to the library's ok string.
        if(okText == null) {
            okText = context.getString(R.string.sf__ok);
        }

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is optional in this form; with null, pressing the button
                        // only closes the dialog.
                        if(listener != null) {
                            listener.onAccepted();
                            listener.onResult(DialogResult.ACCEPTED);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(listener != null) {
                            // Cancelling, for example with the back key, reports CANCELLED; this
                            // form has no negative button.
                            listener.onCancelled();
                            listener.onResult(DialogResult.CANCELLED);
                        }
                    }
                })
                .show();
    }

    public static AlertDialog showYesNoDialog(Context context, int message, DecisionDialogListener listener) {
        // The id is resolved to text and no title is set.
        return showYesNoDialog(context, context.getString(message), null, listener);
    }

    public static AlertDialog showYesNoDialog(Context context, CharSequence message, DecisionDialogListener listener) {
        return showYesNoDialog(context, message, null, listener);
    }

    public static AlertDialog showYesNoDialog(Context context, CharSequence message, CharSequence title, DecisionDialogListener listener) {
        return showCustomDialog(
                context,
                message,
                title,
                null,
                context.getString(R.string.sf__Yes),
                context.getString(R.string.sf__No),
                listener
        );
    }

    public static AlertDialog showDecisionDialog(Context context, int message, DecisionDialogListener listener) {
        // Null title, view and labels, so the buttons read ok and cancel.
        return showCustomDialog(context, message, null, null, null, null, listener);
    }

    public static AlertDialog showViewDialog(Context context, int topMessage, View view, final DecisionDialogListener listener) {
        return showCustomDialog(context, topMessage, null, view, null, null, listener);
    }

    /**
     * Same boxing convention as the message overload: null ids stay null and are filled in by the
     * CharSequence form.
     */
    public static AlertDialog showCustomDialog(Context context, int topMessage, Integer topText, View view, Integer positiveText, Integer negativeText, DecisionDialogListener listener) {
        return showCustomDialog(context, context.getString(topMessage),
                topText != null ? context.getString(topText) : null,
                view,
                positiveText != null ? context.getString(positiveText) : null,
                negativeText != null ? context.getString(negativeText) : null,
                listener);
    }

    public static AlertDialog showDecisionDialog(Context context, String topMessage, DecisionDialogListener listener) {
        return showCustomDialog(context, topMessage, null, null, null, null, listener);
    }

    public static AlertDialog showCustomDialog(Context context, CharSequence topMessage, CharSequence title, View view, CharSequence positiveText, CharSequence negativeText, final DecisionDialogListener listener) {
        // Both labels default independently, so a caller can override just one of them.
        if(positiveText == null) {
            positiveText = context.getString(R.string.sf__ok);
        }

        if(negativeText == null) {
            negativeText = context.getString(R.string.sf__cancel);
        }

        return new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(title)
                .setMessage(topMessage)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is used without a null check here, so every caller of the
                        // decision overloads has to pass one.
                        listener.onAccepted();
                        listener.onResult(DialogResult.ACCEPTED);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this negative button reaches onDeclined, which is why it lives on
                        // DecisionDialogListener.
                        listener.onDeclined();
                        listener.onResult(DialogResult.DECLINED);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancelled();
                        listener.onResult(DialogResult.CANCELLED);
                    }
                })
                .show();
    }

    public enum DialogResult {
        ACCEPTED,
        DECLINED,
        CANCELLED;
    }

    /**
     * onAccepted is the only abstract callback; the others are no-ops so subclasses override only
     * what they need.
     */
    public static abstract class DialogListener {
        public abstract void onAccepted();
        public void onCancelled() {
        }

        public void onResult(DialogResult result) {
        }
    }

    /**
     * Adds onDeclined, which only dialogs built by showCustomDialog call.
     */
    public static abstract class DecisionDialogListener extends DialogListener {
        public void onDeclined() {
        }
    }
}
