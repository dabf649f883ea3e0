/*
 * Supplies chat rows to a ListView from a paged message list, picking one of three row layouts per
 * message and binding the holder stored in each row's tag. newView inflates the layout chosen by
 * getItemViewType, tags the view with its holder and adds a listener that unbinds it on detach.
 * bindView unbinds any earlier binding, then binds the item together with the item before it and
 * the current colorizer. All holders reach context, avatars, contacts, style, chat state and the
 * outer callbacks through one shared ItemBridge. bindItem passes source as it stands, so rows
 * bound before setSource receive null.
 */
package com.sellerio.lib.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.activity.chat.ui.AvatarViewHolder;
import com.sellerio.lib.activity.chat.ui.ChatListHeaderViewHolder;
import com.sellerio.lib.activity.chat.ui.ChatMessageViewHolder;
import com.sellerio.lib.activity.chat.ui.LabelViewHolder;
import com.sellerio.lib.activity.chat.ui.MessageViewRegistry;
import com.sellerio.lib.activity.chat.ui.SwipeableViewHolder;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.androidex.SwipeItemAdapter;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.Ack;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.sdk.utils.Preconditions;

public class ChatListAdapter extends SwipeItemAdapter {

  private final long accountId;
  private final ChatAdapterListener callbacks;
  private final Context context;
  private final ChatMessageList pagedList;
  private final LayoutInflater inflater;
  private final ContactCache dataSource;
  private final AvatarManager avatarLoader;

  private final ItemBridge itemBridge;
  private ThemeColorizer source;

  private final MessageViewRegistry renderer;

  /**
   * Read only in createMessageView, at inflation time.
   */
  private boolean avatarsShown = false;
  /**
   * Matched against message ids in ItemBridge.isUnread; null matches no row.
   */
  private Long highlightedId = null;

  public ChatListAdapter(
    long accountId,
    ChatAdapterListener callbacks,
    Context context,
    ChatMessageList pagedList,
    ContactCache dataSource,
    AvatarManager avatarLoader) {

    this.accountId = accountId;
    this.callbacks = Preconditions.checkNotNull(callbacks);
    this.context = Preconditions.checkNotNull(context);
    this.dataSource = Preconditions.checkNotNull(dataSource);
    this.pagedList = Preconditions.checkNotNull(pagedList);
    this.avatarLoader = Preconditions.checkNotNull(avatarLoader);

    inflater = LayoutInflater.from(context);
    renderer = new MessageViewRegistry(context);
    itemBridge = new ItemBridge();
  }

  public void setSource(ThemeColorizer source) {
    this.source = Preconditions.checkNotNull(source);
    renderer.setStyle(source);
  }

  public void setHighlightedId(Long highlightedId) {
    this.highlightedId = highlightedId;
  }

  public Long getHighlightedId() {
    return highlightedId;
  }

  public void setAvatarsShown(boolean avatarsShown) {
    this.avatarsShown = avatarsShown;
  }

  @Override
  protected boolean isSwipeEnabled(View itemView) {
    // Whether a row can swipe depends only on the holder class stored in its tag by
    // createActionView or createMessageView.
    return (itemView.getTag() instanceof SwipeableViewHolder);
  }

  @Override
  public int getSwipeLayoutResourceId(int position) {
    // Every row uses the same swipe child id, whatever its position.
    return R.id.swipe;
  }

  @Override
  public void bindView(View itemView, int position) {
    // A recycled view may still be running an animation, such as the controller's slide-out;
    // clearing it keeps that animation from playing on the newly bound row.
    if (itemView.getAnimation() != null) {
      itemView.clearAnimation();
    }

    Object tag = itemView.getTag();
    // Views whose tag is not a ChatListHeaderViewHolder are left as they are.
    if (tag instanceof ChatListHeaderViewHolder) {
      bindItem((ChatListHeaderViewHolder) tag, position);
    }
  }

  private void bindItem(ChatListHeaderViewHolder holder, int position) {
    // Unbind the holder before we're going to bind it, to clean up state from any
    // recycled views.
    if (holder.isBound()) {
      holder.unbind();
    }

    UnreadTracker item = pagedList.getItem(position);

    // Stays null for the first row, so the holder is told there is no preceding message to compare
    // against.
    UnreadTracker previousItem = null;
    if (position > 0) {
      previousItem = pagedList.getItem(position - 1);
    }

    holder.bind(item, previousItem, source);
  }

  @Override
  public Object getItem(int position) {
    return pagedList.getItem(position);
  }

  @Override
  public int getCount() {
    return pagedList.getSize();
  }

  @Override
  public long getItemId(int position) {
    UnreadTracker item = pagedList.getItem(position);
    // Row ids are message ids, so the list view can track a message across data refreshes.
    return item.getMessageId();
  }

  @Override
  public View newView(ViewGroup viewGroup, int position) {
    View itemView = createView(viewGroup, position).getView();
    // Rows removed from the window are unbound through this listener as well as through bindItem.
    itemView.addOnAttachStateChangeListener(attachListener);
    return itemView;
  }

  private ChatListHeaderViewHolder createView(ViewGroup viewGroup, int position) {
    // Type 0 is an incoming message, 1 an own message, 2 an action row, as computed by viewTypeOf.
    switch (getItemViewType(position)) {
      case 0:
        return createMessageView(viewGroup, false);
      case 1:
        return createMessageView(viewGroup, true);
      case 2:
        return createActionView(viewGroup);
    }
    throw new IllegalArgumentException("unknown item view type");
  }

  private LabelViewHolder createActionView(ViewGroup viewGroup) {
    LinearLayout container = (LinearLayout) inflater.inflate(R.layout.sf__chat_list_msg_action, viewGroup, false);
    LabelViewHolder itemHolder = new LabelViewHolder(container, itemBridge);
    container.setTag(itemHolder);
    return itemHolder;
  }

  private SwipeableViewHolder createMessageView(ViewGroup viewGroup, boolean isOut) {
    // Own messages get the outgoing layout and a ChatMessageViewHolder; all others get the
    // incoming layout and an AvatarViewHolder.
    int layout = isOut ? R.layout.sf__chat_list_msg_out : R.layout.sf__chat_list_msg_in;
    LinearLayout container = (LinearLayout) inflater.inflate(layout, viewGroup, false);

    SwipeableViewHolder itemHolder;
    if (isOut) {
      itemHolder = new ChatMessageViewHolder(container, itemBridge);
    } else {
      itemHolder = new AvatarViewHolder(container, itemBridge);
    }

    // The tag is how bindView, isSwipeEnabled and the controller's lookups find the holder later.
    container.setTag(itemHolder);
    if (itemHolder instanceof AvatarViewHolder) {
      AvatarViewHolder holder = (AvatarViewHolder) itemHolder;
      // Read once when the view is inflated. Later setAvatarsShown calls only affect views inflated
      // after them.
      holder.setAvatarShown(avatarsShown);
      // Selectable follows the same flag as avatar visibility.
      holder.setSelectable(avatarsShown);
    }

    return itemHolder;
  }

  @Override
  public int getItemViewType(int position) {
    return viewTypeOf(pagedList.getItem(position).getMessage());
  }

  public static int viewTypeOf(Message message) {
    // Example: an own text message gives 1, someone else's text message gives 0, and any message
    // whose content is none of text, file or ack gives 2 regardless of sender.
    return (isActionMessage(message)) ? 2 : (message.isOwn() ? 1 : 0);
  }

  /**
   * Content that is null also reaches the final return, because instanceof fails for null, so it
   * counts as an action.
   */
  static boolean isActionMessage(Message message) {
    com.sellerio.lib.message2.Message payload = message.getContent();
    if (payload instanceof TextPayload) {
      return false;
    } else if (payload instanceof FileAttachment) {
      return false;
    } else if (payload instanceof Ack) {
      return false;
    }
    return true;
  }

  @Override
  public int getViewTypeCount() {
    // Must equal the number of cases createView handles.
    return 3;
  }

  public static interface ChatAdapterListener {
    boolean isEnabled();

    void onItemClick(ChatListHeaderViewHolder listItem);

    boolean onItemLongClick(ChatListHeaderViewHolder listItem);

    void onMessageClick(Message message);

    void sendIntent(Intent intent, UnreadTracker item, Integer apiVersion);
  }

  /**
   * One instance is shared by every holder; it reads the adapter's fields on each call, so a later
   * setHighlightedId takes effect the next time a holder asks.
   */
  private class ItemBridge implements SwipeableViewHolder.Host, ChatMessageViewHolder.ChatMessageListener, ChatListHeaderViewHolder.HeaderDataSource {
    @Override
    public Context getContext() {
      return context;
    }

    @Override
    public AvatarManager getAvatarLoader() {
      return avatarLoader;
    }

    @Override
    public MessageViewRegistry getStyle() {
      return renderer;
    }

    @Override
    public ContactCache getContactCache() {
      return dataSource;
    }

    @Override
    public Chat getChat() {
      CoreManager core = CoreManager.getInstance();
      // Looked up through CoreManager by account id on each call, not cached here.
      return core.getOtrStatusManager().getOrLoad(accountId);
    }

    @Override
    public boolean isSecureMode() {
      return callbacks.isEnabled();
    }

    @Override
    public boolean isUnread(Message message) {
      // The null check keeps a cleared highlight from matching any message.
      return highlightedId != null && highlightedId == message.id;
    }

    @Override
    public void onItemClick(ChatListHeaderViewHolder listItem) {
      callbacks.onItemClick(listItem);
    }

    @Override
    public boolean onItemLongClick(ChatListHeaderViewHolder listItem) {
      return callbacks.onItemLongClick(listItem);
    }

    @Override
    public void resend(Message message) {
      // A resend request is reported to the listener as a message click.
      callbacks.onMessageClick(message);
    }

    @Override
    public void startActivity(Intent intent, UnreadTracker item, Integer apiVersion) {
      callbacks.sendIntent(intent, item, apiVersion);
    }
  }

  /**
   * Attaching needs no work; detaching unbinds the holder so a row off screen holds no bound
   * state.
   */
  private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      Object tag = view.getTag();
      if (tag instanceof ChatListHeaderViewHolder) {
        ChatListHeaderViewHolder holder = (ChatListHeaderViewHolder) tag;
        if (holder.isBound()) {
          holder.unbind();
        }
      }
    }
  };
}
