package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sellerio.lib.activity.chat.item.ChatItem;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Content view bound to one ChatItem at a time. attach and detach must alternate, and item changes
 * are received only while attached.
 */
public class MessageContentViewHolder<TView extends View, TDataAdapter extends ChatItem> extends ViewWrapper<TView> {
	
	private MessageContentListener listener;
	private TDataAdapter dataAdapter;
	
    private final ChatItem.ChangeListener dataAdapterListener = new ChatItem.ChangeListener() {
		@Override
		public void onChanged() {
			onDataChanged();
		}
	};
	
	public MessageContentViewHolder(TView view) {
		super(view);
	}
	
	public void attach(MessageContentListener listener, TDataAdapter adapter) {
		Preconditions.checkState(!isAttached());
		
		this.listener = Preconditions.checkNotNull(listener);
		this.dataAdapter = (TDataAdapter) Preconditions.checkNotNull(adapter);
		// Registering here routes item changes to onDataChanged. detach must unregister it, or the
		// item keeps notifying this holder.
		this.dataAdapter.attachListener(dataAdapterListener);
	}
	
	public void detach() {
		Preconditions.checkState(isAttached());
		
		this.listener = null;
		// The listener is removed before the adapter is cleared, since clearing first would lose
		// the reference.
		this.dataAdapter.detachListener(dataAdapterListener);
		this.dataAdapter = null;
	}
	
	public boolean isAttached() {
		return dataAdapter != null;
	}
	
	public TDataAdapter getDataAdapter() {
		Preconditions.checkState(dataAdapter != null);
		return dataAdapter;
	}
	
	public MessageContentListener getListener() {
		return listener;
	}


	/**
	 * Subclass hook, called on each item change while attached.
	 */
	protected void onDataChanged() { }


	public interface MessageContentListener {
		Context getContext();
		void startActivity(Intent intent, Integer requestCode);
		String getText();

		void onClick();
		boolean onLongClick();
		boolean isEnabled();
		void onAction();
	}
}
