package com.sellerio.lib.data.model;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class Batch {

	/**
	 * Guid must be non-empty; userId and memberId are stored as given.
	 */
	public static class Item {

		public final long userId;
		public final long memberId;
		public final String guid;

		public Item(long userId, long memberId, String guid) {
			this.userId = userId;
			this.memberId = memberId;
			this.guid = Preconditions.checkNotEmpty(guid);
		}

	}

	public Chat chat;
	public Message message;
	public Collection<Item> items;

}
