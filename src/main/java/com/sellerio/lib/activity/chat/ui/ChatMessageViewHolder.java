package com.sellerio.lib.activity.chat.ui;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.androidex.StyledTypefaceSpan;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;

/**
 * Message row with a retry icon for failed sends and a label of status symbols. The host given to
 * the constructor must be a ChatMessageListener, since messageListener casts to it.
 */
public class ChatMessageViewHolder extends SwipeableViewHolder {

	public interface ChatMessageListener extends SwipeableViewHolder.Host {
		void resend(Message message);
	}
	
	private final View.OnClickListener errorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Message message = getMessage();
			// A tap on the error icon hands the currently bound message back to the host for
			// resending.
			messageListener().resend(message);
		}
	};
	
	private final View.OnLongClickListener errorLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return ChatMessageViewHolder.this.onItemLongPress();
		}
	};

	private final View errorIcon;

	@Override
	public ChatListHeaderViewHolder.HeaderDataSource getListener() {
		return messageListener();
	}

	@Override
	public SwipeableViewHolder.Host host() {
		return messageListener();
	}

	public ChatMessageViewHolder(LinearLayout view, ChatMessageListener host) {
		super(view, host);

		errorIcon = view.findViewById(R.id.error_icon);
		errorIcon.setOnClickListener(errorClickListener);
		errorIcon.setOnLongClickListener(errorLongClickListener);
	}

	/**
	 * The cast holds because the constructor only accepts a ChatMessageListener; getListener and
	 * host both return this.
	 */
	public ChatMessageListener messageListener() {
		return (ChatMessageListener) super.host();
	}

	@Override
	public void bind(UnreadTracker messageItem, UnreadTracker NotificationBase, ThemeColorizer colors) {
		super.bind(messageItem, NotificationBase, colors);

		Message message = getMessage();

		boolean failed = "prepare_failed".equals(message.status) ||
				"delivery_failed".equals(message.status);
		ChatMessageListener listener = messageListener();

		// The retry icon shows only for a prepare or delivery failure while the host is in secure
		// mode. INVISIBLE keeps its space in the row.
		boolean canRetry = failed && listener.isSecureMode();
		errorIcon.setVisibility(canRetry ? View.VISIBLE : View.INVISIBLE);

		// Pending messages pass the sender's progress to every child view tagged with a
		// MessageActionCallback.
		if ("pending".equals(message.status))
		{
			Progress progress = CoreManager.getInstance().getMessageDispatcher().getPendingMessage(message.id);
			bindMessage(progress);
		}
	}

	@Override
	protected CharSequence buildLabel(Message message) {
		String text = "";

		String duration = formatDuration(message);
		if (duration != null) {
			text += duration + " ";
		}

		// This is the offset of the first status symbol. E.g. duration "0:42" gives text "0:42 ",
		// so the offset is 5 and two icons take chars 5 and 6.
		int symbolsLength = text.length();
		StatusIcon[] icons = StatusIcon.iconsFor(message.status, message.readStatus);
		for (StatusIcon s : icons) {
			text += s.getSymbol();
		}
		if (icons.length > 0) {
			text += " ";
		}

		String time = formatTime(message);
		if (time != null) {
			// With icons present the time follows two spaces, the one added above and this one.
			if (icons.length > 0) {
				text += " ";
			}
			text += time;
		}

		SpannableString span = new SpannableString(text);
		if (icons.length > 0) {
			// status symbols are drawn with the app's symbol typeface
			Typeface tf = CoreManager.getInstance().getTypeface();
			// The span covers one char per icon, so each symbol must be a single char or the
			// typeface and colour spans drift.
			span.setSpan(new StyledTypefaceSpan("sans", tf), symbolsLength, icons.length + symbolsLength, 0);
		}

		for (int i = 0; i < icons.length; i++) {
			Integer color = icons[i].getColor(getView().getContext(), getColors());
			// Icons without a colour keep the label's default text colour.
			if (color != null) {
				span.setSpan(new ForegroundColorSpan(color), symbolsLength + i, symbolsLength + i + 1, 0);
			}
		}

		return span;
	}

	public void bindMessage(final Progress progress)
	{
		forEachChild(new ViewVisitor()
		{
			@Override
			public boolean visit(View v)
			{
				Object tag = v.getTag();
				if(tag instanceof MessageActionCallback)
				{
					MessageActionCallback holder = (MessageActionCallback) tag;
					holder.onMessage(progress);
				}

				return true;
			}
		});
	}
}
