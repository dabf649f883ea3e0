package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sellerio.lib.R;

/**
 * Image pool whose holders are ImageContentViewHolder. Its placeholder is the same video drawable
 * the holder uses as its default overlay icon.
 */
public class ImageContentHolderPool extends ImageMessageContent {
	@Override
	protected int getPlaceholderRes() {
		return R.drawable.sf__ic_theaters_white_48dp;
	}

	public ImageContentHolderPool(Context context, String name, boolean outgoing) {
		super(context, name, outgoing);
	}

	@Override
	protected ImageMessageViewHolder createImageViewHolder(View view, Drawable loadingDrawable, Drawable emptyDrawable) {
		return new ImageContentViewHolder(view, loadingDrawable, emptyDrawable);
	}


}
