/*
 * Header row that shows one line of text describing a message, produced by running its content
 * through a ChatActionTextFormatter visitor. A click or long click on the row is forwarded to the
 * listener with this holder. When the formatter yields null, the label is removed from layout.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ContactCache;
import com.sellerio.lib.activity.chat.ChatActionTextFormatter;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;

public class LabelViewHolder extends ChatListHeaderViewHolder {

    private final TextView label;

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The listener's result decides whether the long click counts as consumed.
            return getListener().onItemLongClick(LabelViewHolder.this);
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getListener().onItemClick(LabelViewHolder.this);
        }
    };

    public LabelViewHolder(LinearLayout view, HeaderDataSource dataSource) {
        super(view, dataSource);

        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);

        label = (TextView) view.findViewById(R.id.label);
    }

    @Override
    public void bind(UnreadTracker item, UnreadTracker previous, ThemeColorizer theme) {
        super.bind(item, previous, theme);

        String labelStr = labelText(item.getMessage());

        // A null result uses GONE, so the row collapses rather than keeping an empty line.
        if (labelStr != null) {
            label.setText(labelStr);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private String labelText(Message message) {
        // Fails fast if the bound item carries no message.
        Preconditions.checkNotNull(message);
        ContactCache contactCache = getListener().getContactCache();
        Context context = getView().getContext();
        // Built on each bind from this message, the view's context and the listener's contact
        // cache.
        ChatActionTextFormatter formatter = new ChatActionTextFormatter(message, context, contactCache);
        return message.getContent().accept(formatter);
    }

}
