/*
 * Supplies and recycles content views for chat message containers. FactoryKeyVisitor turns an
 * item's type plus the message's ownership into a string key, and that key picks one of ten pools
 * registered in the constructor. addMessageView obtains a holder from the pool, attaches it,
 * styles the bubble and stores holder and key as tags on the view; removeMessageView reads those
 * tags back to detach the holder and return it to its pool. setStyle must be called before any
 * view is added.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.ActionItem;
import com.sellerio.lib.activity.chat.item.AudioItem;
import com.sellerio.lib.activity.chat.item.ChatItem;
import com.sellerio.lib.activity.chat.item.DataItem;
import com.sellerio.lib.activity.chat.item.EmptyItem;
import com.sellerio.lib.activity.chat.item.FileItem;
import com.sellerio.lib.activity.chat.item.ItemVisitor;
import com.sellerio.lib.activity.chat.item.TextItem;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.activity.chat.ui.MessageContentViewHolder.MessageContentListener;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;

import java.util.HashMap;

public class MessageViewRegistry  {

	private ThemeColorizer style;
	/**
	 * Pools keyed by their own name, the same strings FactoryKeyVisitor returns.
	 */
	private final HashMap<String, ContentViewHolderPool> factories = new HashMap<String, ContentViewHolderPool>();

	/**
	 * Keys end in _out for own messages and _in otherwise; EmptyItem yields null.
	 */
	private class FactoryKeyVisitor implements ItemVisitor<String> {
	    private final Message message;
		public FactoryKeyVisitor(Message m) {
			message = Preconditions.checkNotNull(m);
		}
		
	    public String keyFor(TextItem i) {
	        return message.isOwn() ?  "text_out" : "text_in";
	    }

	    public String keyFor(DataItem i) {
	        return message.isOwn() ?  "image_out" : "image_in";
	    }

	    public String keyFor(ActionItem i) {
	        return message.isOwn() ?  "video_out" : "video_in";
	    }

	    public String keyFor(FileItem i) {
	        return message.isOwn() ?  "file_out" : "file_in";
	    }

	    public String keyFor(AudioItem i) {
	        return message.isOwn() ? "audio_out" : "audio_in";
	    }

	    public String keyFor(EmptyItem i) {
	        return null;
	    }

	    /**
	     * Progress items are EmptyItem, so they get no key and no view.
	     */
	    @Override public String visitProgress(EmptyItem item) {
	        return keyFor(item);
	    }

	    /**
	     * Unread items map to the image pools, and action items below to the video pools.
	     */
	    @Override
	    public String visitUnread(DataItem item) {
	        return keyFor(item);
	    }
	    @Override
	    public String visitAudio(AudioItem item) {
	        return keyFor(item);
	    }
	    @Override
	    public String visitText(TextItem item) {
	        return keyFor(item);
	    }
	    @Override
	    public String visitAction(ActionItem item) {
	        return keyFor(item);
	    }
	    @Override
	    public String visitFile(FileItem item) {
	        return keyFor(item);
	    }
	};

	/**
	 * Registers ten pools, an in and an out variant for each key prefix, with the flag true for
	 * every _out key.
	 */
	public MessageViewRegistry(Context context) {
		registerFactory(new TextContentHolderPool(context, "text_in", false));
		registerFactory(new TextContentHolderPool(context, "text_out", true));
		registerFactory(new AudioContentHolderPool(context, "audio_in", false));
		registerFactory(new AudioContentHolderPool(context, "audio_out", true));
		registerFactory(new ImageMessageContent(context, "image_in", false));
		registerFactory(new ImageMessageContent(context, "image_out", true));
		registerFactory(new ImageContentHolderPool(context, "video_in", false));
		registerFactory(new ImageContentHolderPool(context, "video_out", true));
		registerFactory(new FileMessageContent(context, "file_in", false));
		registerFactory(new FileMessageContent(context, "file_out", true));
	}

	/**
	 * Must run before addMessageView; of all pools only ImageMessageContent receives the colors
	 * here.
	 */
	public void setStyle(ThemeColorizer style) {
		this.style = Preconditions.checkNotNull(style);
		for (ContentViewHolderPool contentViewHolderPool : factories.values()) {
			if (contentViewHolderPool instanceof ImageMessageContent) {
				((ImageMessageContent) contentViewHolderPool).setColors(style);
			}
		}
	}

	/**
	 * A pool whose name is already present replaces the earlier one.
	 */
	private void registerFactory(ContentViewHolderPool holder) {
		String holderType = holder.getName();
		factories.put(holderType, holder);
	}
	
    /**
     * Obtains a content view for the item's type from the matching pool and
     * adds it to the container. Items without a view type are skipped.
     */
	public void addMessageView(ViewGroup view, UnreadTracker item, MessageContentListener listener) {
        Preconditions.checkState(style != null);
        
        Message m = item.getMessage();
        ItemVisitor<String> factoryKey = new FactoryKeyVisitor(m);
        ChatItem ite = item.getItem();
        // A null key, from EmptyItem, adds nothing to the container.
        String key = ite.accept(factoryKey);
        if (key != null) {
            // Every non-null key the visitor returns is registered in the constructor, so a pool
            // is found.
            ContentViewHolderPool pool = factories.get(key);
            MessageContentViewHolder holder = pool.obtain(view);
            holder.attach(listener, ite);
            ite.accept(new MessageBubbleStyler(view, m, style));
            View tag = holder.getView();
            // The default tag holds the holder and sf__tag_factory_id the key, so removal recycles
            // into the same pool the view came from.
            tag.setTag(holder);
            tag.setTag(R.id.sf__tag_factory_id, key);
            view.addView(tag);
        }
    }

    public void removeMessageView(ViewGroup view) {
		// The container holds the one view added by addMessageView, or none when its item was
		// skipped.
		if (view.getChildCount() == 0) return;
		View tag = view.getChildAt(0);
		// The child is read before removal; its holder is then detached and returned to its pool.
		view.removeAllViews();
		MessageContentViewHolder holder = (MessageContentViewHolder) tag
				.getTag();
		holder.detach();
		String factoryId = (String) tag.getTag(R.id.sf__tag_factory_id);
		ContentViewHolderPool pool = factories.get(factoryId);
		pool.recycle(holder);
	}
	
}
