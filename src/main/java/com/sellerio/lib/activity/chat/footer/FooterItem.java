/*
 * Base for footer views: each starts hidden, and a switch to shown is passed to the owning
 * FooterContainer, which reports it to its listener.
 */
package com.sellerio.lib.activity.chat.footer;

import android.view.View;

/**
 * One view of the footer, hidden until shown.
 */
public abstract class FooterItem {
    private final View view;
    private FooterContainer container;

    protected FooterItem(View view) {
        this.view = view;
        view.setVisibility(View.GONE);
    }

    public View getView() {
        return view;
    }

    public boolean isShown() {
        return view.getVisibility() == View.VISIBLE;
    }

    void setContainer(FooterContainer container) {
        this.container = container;
    }

    /**
     * Acts only on a real change, so a repeated show notifies once; hiding notifies nobody, and an
     * item not yet added to a container changes silently.
     */
    protected void setShown(boolean shown) {
        if (shown != isShown()) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown && container != null) {
                container.onItemShown(this);
            }
        }
    }
}
