package com.sellerio.lib.activity.chat.ui;

import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ContactCache;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

/**
 * Optional headers above a chat row: new messages, date, and secure-session start. Each is
 * inflated the first time it is needed and afterwards only toggled between VISIBLE and GONE.
 */
public abstract class ChatListHeaderViewHolder extends ViewWrapper<LinearLayout> {

	public interface HeaderDataSource
	{
		ContactCache getContactCache();
		Chat getChat();
		boolean isSecureMode();
		boolean onItemLongClick(ChatListHeaderViewHolder newHeaderViewHolder);
		boolean isUnread(Message message);
		
		void onItemClick(ChatListHeaderViewHolder holder);
	}

	private final HeaderDataSource listener;
	private TextView newMessagesLabel;
	private TextView dateHeaderLabel;
	private TextView otrStartedLabel;
	
	private UnreadTracker messageItem;
	private ThemeColorizer colors;
	
	/**
	 * The order here is the on-screen order of the headers, and indexOfHeader relies on it.
	 */
	private static int[] delimiterIds = {
			R.layout.sf__chat_list_delimiter_new_messages,
			R.layout.sf__chat_list_delimiter_date,
			R.layout.sf__chat_list_delimiter_otr_started,
	};

	private View getHeaderView(int id)
	{
		View view = null;
		if(id == R.layout.sf__chat_list_delimiter_new_messages)
			view = newMessagesLabel;
		else if(id == R.layout.sf__chat_list_delimiter_date)
			view = dateHeaderLabel;
		else if(id == R.layout.sf__chat_list_delimiter_otr_started)
			view = otrStartedLabel;
		else
			throw new IllegalArgumentException();

		return view;
	}

	// position of the header among those that precede it and are already inflated
	private int indexOfHeader(int id)
	{
		// E.g. with only the new-messages header present, the date header goes at index 1; with
		// none present, the secure-session header goes at 0.
		int idx = 0;
		for(int hId : delimiterIds)
		{
			if(hId == id)
				return idx;

			View view = getHeaderView(hId);
			if(view != null)
				++idx;
		}

		throw new IllegalArgumentException("unknown header id");
	}

	private View inflateHeader(int id)
	{
		LinearLayout layout = getView();
		View view = LayoutInflater.from(layout.getContext()).inflate(id, layout, false);
		// The insert position counts only earlier headers that exist, so headers stay in array
		// order above the row content.
		layout.addView(view, indexOfHeader(id));
		
		return view;
	}
	
	public HeaderDataSource getListener() {
		return listener;
	}
	
	public UnreadTracker getItem() {
		Preconditions.checkState(isBound());
		return messageItem;
	}

	public ThemeColorizer getColors() {
		Preconditions.checkState(isBound());
		return colors;
	}
	
	public Message getMessage() {
		Preconditions.checkState(messageItem != null);
		return messageItem.getMessage();
	}
	
	public ChatListHeaderViewHolder(LinearLayout view, HeaderDataSource listener)
	{
		super(view);
		this.listener = Preconditions.checkNotNull(listener);

		// The date and secure-session labels may be missing from the layout (null) and are then
		// inflated on first use. The new-messages label is always inflated on demand.
		dateHeaderLabel = view.findViewById(R.id.date_header_label);
		otrStartedLabel = view.findViewById(R.id.otr_started_header_label);
	}
	
	public void bind(UnreadTracker messageItem, UnreadTracker previousMessageItem, ThemeColorizer colors) {
		// bind must follow unbind; binding twice throws.
		Preconditions.checkState(!isBound());
		
		this.messageItem = Preconditions.checkNotNull(messageItem);
		this.colors = Preconditions.checkNotNull(colors);
		
		Message message = this.messageItem.getMessage();

		Message previousMessage = null;
		// A null previous item marks the first row. It always gets a date header, and gets the
		// secure-session header when it is at or after the reset time.
		if (previousMessageItem != null) {
			previousMessage = previousMessageItem.getMessage();
		}

		String dateHeaderString = formatDateHeader(message, previousMessage);
		if (dateHeaderString != null) {
			if(dateHeaderLabel == null)
			{
				dateHeaderLabel = (TextView) inflateHeader(R.layout.sf__chat_list_delimiter_date);
			}
			dateHeaderLabel.setText(dateHeaderString);
			dateHeaderLabel.setVisibility(View.VISIBLE);
		} else if (dateHeaderLabel != null) {
			dateHeaderLabel.setVisibility(View.GONE);
		}

		if (shouldShowOtrHeader(getListener().getChat(), message, previousMessage))
		{
			if(otrStartedLabel == null)
				otrStartedLabel = (TextView) inflateHeader(R.layout.sf__chat_list_delimiter_otr_started);
			otrStartedLabel.setVisibility(View.VISIBLE);
		}
		else if(otrStartedLabel != null)
		{
			otrStartedLabel.setVisibility(View.GONE);
		}

		if (listener.isUnread(message)) {
			// Colour and tint are applied only when the label is inflated. Later binds keep them.
			if (newMessagesLabel == null) {
				newMessagesLabel = (TextView) inflateHeader(R.layout.sf__chat_list_delimiter_new_messages);

				int primaryColor = colors.getPrimaryColor();
				newMessagesLabel.setTextColor(primaryColor);
				
				// The background must be a LayerDrawable; only layer 0 is tinted.
				ViewUtils.tintDrawable(((LayerDrawable) newMessagesLabel.getBackground()).getDrawable(0), primaryColor);
			}

			newMessagesLabel.setVisibility(View.VISIBLE);
		} else if (newMessagesLabel != null) {
			newMessagesLabel.setVisibility(View.GONE);
		}
	}
	
	public void unbind() {
		Preconditions.checkState(isBound());
		// Header visibility is left as is until the next bind.
		messageItem = null;
		colors = null;
	}
	
	public boolean isBound() {
		return messageItem != null; 
	}

	private static String formatDateHeader(Message message, Message previousMessage) {
		// The date header shows when the calendar day changes. The same day of year in a different
		// year also counts as a change.
		boolean show = previousMessage == null ||
				message.creationTime.getYear() != previousMessage.creationTime.getYear() ||
				message.creationTime.getDayOfYear() != previousMessage.creationTime.getDayOfYear();

		return show ? DateFormats.formatDateOnly(message.creationTime) : null;
	}

	private static boolean shouldShowOtrHeader(Chat chat, Message message, Message previousMessage) {
		// Marks the first message at or after otrResetTime while the session is ACTIVE. E.g. with
		// reset 1000 and current 1005, a previous message at 990 shows it; one at 1001 does not.
		return chat.getOtrStatus() == SessionState.ACTIVE && message.creationTime.getMillis() >= chat.otrResetTime &&
				(previousMessage == null || previousMessage.creationTime.getMillis() < chat.otrResetTime);
	}
}
