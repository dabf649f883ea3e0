package com.sellerio.lib.activity.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.ActionItem;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.DownloadCache;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.ArrayUtils;

public class ImageContentViewHolder extends ImageMessageViewHolder<PhotoAttachment, ActionItem> implements UriHolder {
	@Override
	protected Uri getUri(ActionItem message) {
        PhotoAttachment attachment = message.getAttachment();
		// Uses the local thumbnail first, then the remote one, and Uri.EMPTY when both are null.
		return ArrayUtils.requireFirstNonNull(attachment.localThumbnailUrl, attachment.thumbnailUrl, Uri.EMPTY);
	}

	@Override
	protected void updateProgress() {
		PhotoAttachment attachment = getDataAdapter().getAttachment();
		// The overlay icon shows only when no transfer is running and the thumbnail has loaded.
		boolean showOverlay = getTransfer() == null && isLoaded();

		if (showOverlay) {
			DownloadCache dataCache = CoreManager.getInstance().getDownloadCache();

			int iconId = R.drawable.sf__ic_theaters_white_48dp;
			// Shows the play icon once the full file is local or in the download cache; otherwise
			// shows the generic video icon.
			if (attachment.localUrl != null || dataCache.getCachedUri(attachment.url) != null) {
				iconId = R.drawable.sf__ic_play_arrow_white_48dp;
			}

			Drawable icon = AndroidCompat.getDrawableCompat(view.getContext(), iconId);
			iconView.setImageDrawable(icon);

			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.INVISIBLE);
		}

		super.updateProgress();
	}

	@Override
	public Uri getUri() {
		// Unlike getUri(ActionItem), this returns the full remote url, not a thumbnail.
		PhotoAttachment attachment = getDataAdapter().getAttachment();
		return attachment.url;
	}

	@Override
	public void setUri(Uri uri) {
		// Opens the uri in another app with read permission granted. When no app handles it, a
		// toast replaces the crash.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, FileMessageViewHolder.mimeType(getDataAdapter().getAttachment()));
		try {
			getListener().startActivity(intent, null);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ActivityNavigator.showToast(view.getContext(), R.string.sf__chat_no_handler_for_the_file);
		}
	}

	@Override
	protected void openImage(ActionItem message) {
        PhotoAttachment attachment = message.getAttachment();
		// FileOpener gets both the local and remote url plus key and size, so it can open or
		// download.
		binder.openOrDownload(attachment.localUrl, attachment.url, attachment.encryptionKey, attachment.getEffectiveFileSize());
	}

	private final ImageView iconView;
	private final FileOpener binder;

	public ImageContentViewHolder(View view, Drawable loadingDrawable, Drawable emptyDrawable) {
		super(view, loadingDrawable, emptyDrawable);

		iconView = (ImageView) view.findViewById(R.id.icon);
		Context context = view.getContext();
		// The opener reports back through this holder as its UriHolder.
		binder = new FileOpener(this, context);
	}
}
