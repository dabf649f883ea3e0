package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.View;

import com.sellerio.lib.R;

/**
 * Pools AudioContentViewHolder instances from the audio content layout. The overrides only
 * delegate to the base class.
 */
public class AudioContentHolderPool extends ContentViewHolderPool
{
	@Override
	public boolean isOutgoing()
	{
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

	public AudioContentHolderPool(Context context, String name, boolean outgoing) {
		super(context, name, outgoing, R.layout.sf__message_content_audio);
	}
	
	protected AudioContentViewHolder createHolder(View view)
	{
		return new AudioContentViewHolder(view);
	}
}
