package com.sellerio.lib.chatstate;

import android.text.TextUtils;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.UserSession;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.util.ValueHolder;

/**
 * The chats as the screens see them: the direct chat with a user, and the title of the chat list,
 * which is the company name the backend sets for the account, else the app's name.
 */
public class ChatState {
	private final CoreManager core;

	public ChatState(CoreManager core) {
		this.core = core;
	}

	/**
	 * The direct chat with the user, made when there is none yet.
	 */
	public Chat getChatForUser(long userId) {
		return core.getOtrStatusManager().findOrCreateChat(userId);
	}

	public CharSequence getTitle() {
		UserSession session = core.getSession();
		ValueHolder<String> companyName = session != null ? session.getSettings().getCompanyName() : null;
		if (companyName != null && !TextUtils.isEmpty(companyName.getValue())) {
			return companyName.getValue();
		}
		return core.getContext().getString(R.string.sf__app_name);
	}
}
