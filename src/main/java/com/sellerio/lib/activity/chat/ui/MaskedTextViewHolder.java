package com.sellerio.lib.activity.chat.ui;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sellerio.lib.activity.chat.item.TextItem;
import com.sellerio.lib.ui.MaskedTextView;

public class MaskedTextViewHolder extends MessageContentViewHolder<MaskedTextView, TextItem> {
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap counts as a click on the message only when the text has no selection (-1), so
			// taps that leave a selection do not.
			int selectionStart = ((TextView) getView()).getSelectionStart();
            if (selectionStart == -1)
            {
                getListener().onClick();
            }
		}
	};

	@Override
	public void attach(MessageContentListener listener, TextItem dataAdapter) {
		super.attach(listener, dataAdapter);
		
		String text = getDataAdapter().getText();
		view.setText(text);
		updateMask();
	}

	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		updateMask();
	}

	public MaskedTextViewHolder(MaskedTextView view) {
		super(view);
		
		view.setOnClickListener(clickListener);
	}

	/**
	 * Masked text gets no link movement method, so links in hidden text are not clickable. This
	 * runs on attach and on every data change.
	 */
	private void updateMask() {
		boolean isMasked = getDataAdapter().isMasked();
		view.setMaskText(isMasked);
		view.setMovementMethod(isMasked ? null : LinkMovementMethod.getInstance());
	}
}
