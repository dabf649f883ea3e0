/*
 * Wraps an image button as a toggle. Each click flips the view's selected state and then calls the
 * listener, which can read the new value through isSelected.
 */
package com.sellerio.lib.ui;

import android.view.View;
import android.widget.ImageButton;

import com.sellerio.sdk.utils.Preconditions;

public class CheckableButton extends ViewWrapper<ImageButton> {
    private final ToggleListener listener;
    
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean selected = CheckableButton.this.view.isSelected();
            CheckableButton.this.view.setSelected(!selected);
            listener.onToggle();
        }
    };

    public CheckableButton(ImageButton view, ToggleListener listener) {
        super(view);
        this.listener = Preconditions.checkNotNull(listener);
        view.setOnClickListener(clickListener);
    }

    public boolean isSelected() {
        return view.isSelected();
    }

    /**
     * Sets the state directly on the view without calling the listener, so code-driven changes
     * don't look like user toggles.
     */
    public void setSelected(boolean value) {
        view.setSelected(value);
    }

    public static interface ToggleListener {
        void onToggle();
    }
}
