/*
 * Holds an inflated progress-dialog body and drives its progress bar, switching it between a
 * bounded bar and an indeterminate one.
 */
package com.sellerio.lib.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sellerio.lib.R;

public class ProgressHolder extends ViewWrapper<ViewGroup> {
    private final ProgressBar progressBar;
    
    public ProgressHolder(ViewGroup view) {
        super(view);
        this.progressBar = (ProgressBar) view.findViewById(
                R.id.progress);
    }

    public static ProgressHolder create(Context context) {
        // Inflated with no parent, so the returned root is not yet attached anywhere.
        ViewGroup root = (ViewGroup) View.inflate(context, 
                R.layout.sf__progress_dialog_body, null);
        return new ProgressHolder(root);
    }

    public void setMaxProgress(Integer max) {
        // A null max switches to indeterminate mode and leaves the previous maximum unchanged. Any
        // number turns determinate mode back on with that maximum.
        if (max != null) {
            progressBar.setIndeterminate(false);
            this.progressBar.setMax(max);
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

}
