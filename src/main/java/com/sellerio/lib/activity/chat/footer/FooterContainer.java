package com.sellerio.lib.activity.chat.footer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list's footer row: a column of items that show and hide on their own. The list counts
 * the footer as content only while one of its items is shown.
 */
public class FooterContainer {
    public interface FooterListener {
        void onItemShown(FooterItem item);
    }

    private final LinearLayout view;
    private final FooterListener listener;
    private final List<FooterItem> items = new ArrayList<>();

    private FooterContainer(LinearLayout view, FooterListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public static FooterContainer create(Context context, FooterListener listener) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return new FooterContainer(view, listener);
    }

    public View getView() {
        return view;
    }

    public void addItem(FooterItem item) {
        items.add(item);
        item.setContainer(this);
        view.addView(item.getView());
    }

    public boolean isVisible() {
        for (FooterItem item : items) {
            if (item.isShown()) {
                return true;
            }
        }
        return false;
    }

    void onItemShown(FooterItem item) {
        listener.onItemShown(item);
    }
}
