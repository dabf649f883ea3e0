package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.View;

import com.sellerio.lib.R;
import com.sellerio.lib.ui.MaskedTextView;

/**
 * Pools MaskedTextViewHolder instances from the text content layout. The inflated root must be a
 * MaskedTextView, or createHolder throws ClassCastException.
 */
public class TextContentHolderPool extends ContentViewHolderPool {
	@Override
	public boolean isOutgoing() {
		return super.isOutgoing();
	}

	@Override
	protected MessageContentViewHolder createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	public String getName() {
		return super.getName();
	}

	public TextContentHolderPool(Context context, String name, boolean outgoing)
	{
		super(context, name, outgoing, R.layout.sf__message_content_text);
	}

	protected MaskedTextViewHolder createHolder(View view)
	{
		return new MaskedTextViewHolder((MaskedTextView) view);
	}
}
