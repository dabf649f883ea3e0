package com.sellerio.lib.data.model;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class Batch {

	/**
	 * Key must be non-empty; id and index are stored as given.
	 */
	public static class Item {

		public final long id;
		public final long index;
		public final String key;

		public Item(long id, long index, String key) {
			this.id = id;
			this.index = index;
			this.key = Preconditions.checkNotEmpty(key);
		}

	}

	public Chat chat;
	public Message message;
	public Collection<Item> items;

}
