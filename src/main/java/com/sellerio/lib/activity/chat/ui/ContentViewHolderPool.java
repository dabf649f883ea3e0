package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Reuses content holders of one layout and direction. Recycled holders come back unchanged, so
 * attach throws on one that was not detached before recycle.
 */
abstract class ContentViewHolderPool<TViewHolder extends MessageContentViewHolder> {
	
	private final Context context;
	/**
	 * 32 is only the initial capacity; the pool has no upper bound.
	 */
	private final Queue<TViewHolder> viewHolderPool = new ArrayDeque<TViewHolder>(32);
	private final String name;
	private final int layoutId;
	private final boolean outgoing;

	protected abstract TViewHolder createViewHolder(View layout);
	
	public ContentViewHolderPool(Context context, String name, boolean outgoing, int layoutId) {
		this.context = Preconditions.checkNotNull(context);
		this.name = Preconditions.checkNotNull(name);
		this.layoutId = layoutId;
		this.outgoing = outgoing;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isOutgoing() {
		return outgoing;
	}

	@SuppressWarnings("unchecked")
	public final TViewHolder obtain(ViewGroup parent) {
		TViewHolder result = viewHolderPool.poll();
		if (result == null) {
			int styleId;
			// New views get the outgoing or incoming message theme. Pooled views keep the theme of
			// the pool that inflated them.
			if (outgoing) {
				styleId = R.style.sf__AppTheme_Message_Out;
			} else {
				styleId = R.style.sf__AppTheme_Message_In;
			}

			ContextThemeWrapper wrapper = new ContextThemeWrapper(context, styleId);
			LayoutInflater layoutInflater = LayoutInflater.from(wrapper);
			// The parent only supplies layout params here; the caller adds the view.
			View view = layoutInflater.inflate(layoutId, parent, false);
			
			result = createViewHolder(view);
		}
		return result;
	}
	
	public void recycle(TViewHolder viewHolder) {
		viewHolderPool.add(viewHolder);
	}
}
