/*
 * Drives a ListView showing a reversed, paged chat history: it owns the paged list, the adapter, a
 * footer with a text bubble and a scroll listener that loads older pages near the top. Loader
 * events arrive in listListener, which refreshes the adapter and either keeps, restores or moves
 * the scroll position; holder events reach itemListener and leave through ChatListCallbacks and
 * ChatActionListener. attach starts loading and registers contact and audio listeners, detach
 * reverses this, and most view updates run only while attached. Edited messages go into a
 * MessageBuffer shared with the paged list, and saveState/restoreState carry that buffer, loader
 * state, scroll offset and highlight across recreation.
 */
package com.sellerio.lib.activity.chat;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.audio.AudioPlayer;
import com.sellerio.lib.activity.chat.audio.CompletedInfo;
import com.sellerio.lib.activity.chat.audio.PlaybackInfo;
import com.sellerio.lib.activity.chat.footer.FooterContainer;
import com.sellerio.lib.activity.chat.footer.FooterItem;
import com.sellerio.lib.activity.chat.footer.TextBubble;
import com.sellerio.lib.activity.chat.item.ItemKey;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.activity.chat.ui.AvatarViewHolder;
import com.sellerio.lib.activity.chat.ui.ChatListHeaderViewHolder;
import com.sellerio.lib.activity.chat.ui.ChatMessageViewHolder;
import com.sellerio.lib.activity.chat.ui.SwipeableViewHolder;
import com.sellerio.lib.activity.chat.ui.UriHolder;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.ui.BusScrollListener;
import com.sellerio.lib.ui.ExponentialBackoff;
import com.sellerio.lib.ui.ListLoader;
import com.sellerio.lib.ui.ListViewWrapper;
import com.sellerio.lib.ui.ScrollPosition;
import com.sellerio.lib.util.ListViews;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatListController extends ListViewWrapper implements FooterContainer.FooterListener {
  /**
   * True between attach and detach; guards refreshAdapter and the per-row update methods.
   */
  private boolean attached = false;

  private final LoadMoreScrollListener scrollListener;
  private final ChatListAdapter adapter;

  private final ChatActionListener actionListener;
  private final ContactCache dataSource;

  private final ChatMessageList pagedList;
  private final FooterContainer footer;
  private final TextBubble footerText;
  private final ChatListCallbacks listCallbacks;
  /**
   * Set by scrollToMessage; while true, canLoadMore reports false and a page landing at position 0
   * triggers another load, until a page at a later position clears it and jumps there.
   */
  private boolean pendingScroll = false;

  /**
   * The same instance is handed to the paged list, so copies added in updateMessage are visible to
   * it.
   */
  private MessageBuffer selectionState;

  public ChatListController(
    long accountId,
    ListView listView,
    final ChatActionListener actionListener,
    Context context,
    LoaderManager loaderManager,
    ContactCache dataSource,
    AvatarManager avatarLoader,
    ChatListCallbacks listCallbacks) {
    super(listView);

    this.actionListener = Preconditions.checkNotNull(actionListener);
    this.listCallbacks = Preconditions.checkNotNull(listCallbacks);
    this.dataSource = Preconditions.checkNotNull(dataSource);

    Context viewContext = listView.getContext();
    com.squareup.picasso.Picasso bus = CoreManager.getInstance().getPicasso();
    scrollListener = new LoadMoreScrollListener(bus, viewContext);

    // Configured with these delays and multiplier before being installed as the list's position
    // mapper.
    ExponentialBackoff backoff = new ExponentialBackoff();
    backoff.setInitialDelay(40);
    backoff.setMaxDelay(500);
    backoff.setMultiplier(1.5f);

    selectionState = new MessageBuffer();

    pagedList = new ChatMessageList(accountId, loaderManager, selectionState);
    pagedList.setReversed(true);
    pagedList.setPositionMapper(backoff);
    pagedList.addObserver(listListener);

    footer = FooterContainer.create(viewContext, this);
    // Added to the ListView, so view.getCount counts the footer as one extra item; isAtBottom
    // depends on that.
    view.addFooterView(footer.getView());

    footerText = TextBubble.create(viewContext);
    footer.addItem(footerText);

    // itemListener receives holder events via the adapter's bridge, and adapterObserver relays
    // every dataset change to onDataSetChanged.
    adapter = new ChatListAdapter(accountId, itemListener, context, pagedList, dataSource, avatarLoader);
    adapter.registerDataSetObserver(adapterObserver);

    view.setAdapter(adapter);
    view.setOnScrollListener(scrollListener);
    // Views moved to the scrap heap are unbound by recycleListener.
    view.setRecyclerListener(recycleListener);
  }

  public void setDataSource(final ThemeColorizer source) {
    adapter.setSource(source);

    int primaryColor = source.getPrimaryColor();
    // The footer bubble takes the colorizer's primary color, matching the rows styled through the
    // adapter.
    footerText.setBubbleColor(primaryColor);
  }

  public void scrollToMessage(Message message) {
    if (message != null && message.creationTime != null) {
      // Starts loading from one millisecond before the message was created, e.g. a creation time
      // of 5000 ms sets 4999, so that message falls into the pages loaded next.
      long threadId = message.creationTime.getMillis() - 1;
      pagedList.setThreadId(threadId);

      pendingScroll = true;
    }
    // The refresh request and reset happen even when the message or its time is null; only the
    // pending jump is skipped then.
    listCallbacks.onRefreshRequested();
    pagedList.reset();
  }

  public void reload() {
    pagedList.clear();
    pagedList.restart();
  }

  public boolean isAttached() {
    return attached;
  }

  public void attach() {
    // Throws if attach is called twice without a detach in between.
    Preconditions.checkState(!attached);
    attached = true;

    pagedList.start();
    adapter.notifyDataSetChanged();

    dataSource.addListener(dataListener);
    CoreManager.getInstance().getAudioPlayer().addListener(unreadListener);
  }

  public void detach() {
    // Listeners are removed and loading stops before the state check, so a detach without a prior
    // attach still does this cleanup and only then throws.
    CoreManager.getInstance().getAudioPlayer().removeListener(unreadListener);
    dataSource.removeListener(dataListener);

    pagedList.stop();

    Preconditions.checkState(attached);
    attached = false;
  }

  public void destroy() {
    pagedList.destroy();
  }

  public void finishSelection() {
    // Updates are loaded only if the paged list reports it is active.
    if (pagedList.isActive()) {
      pagedList.loadUpdates();
    }
  }

  // Item access and management.

  public UnreadTracker getItemForView(View itemView) {
    // Views without a header holder tag, such as the footer, yield null.
    Object tag = itemView.getTag();
    return (tag instanceof ChatListHeaderViewHolder)
      ? ((ChatListHeaderViewHolder) tag).getItem()
      : null;
  }

  public UnreadTracker requireItem(View itemView) {
    UnreadTracker item = getItemForView(itemView);
    // Throws when the view carries no item, where getItemForView would return null.
    return Preconditions.checkNotNull(item);
  }

  public void updateMessage(final Message message) {
    // Stores a copy of the incoming message.
    Runnable update = new Runnable() {
      @Override
      public void run() {
        Message newMessage = new Message(message);
        selectionState.add(newMessage);
      }
    };

    if (attached) {
      View messageView = findViewForMessage(message.id);
      if (messageView != null) {
        // Read before update.run so the type comparison below sees the message as it was.
        Message previousMessage = requireItem(messageView).getMessage();
        update.run();

        int previousType = ChatListAdapter.viewTypeOf(previousMessage);
        int updatedType = ChatListAdapter.viewTypeOf(message);
        if (previousType == updatedType) {
          // The child index among visible children, not the adapter position.
          int position = view.indexOfChild(messageView);
          ListViews.refreshChild(view, position);
        } else {
          // Checked before the refresh so the bottom test uses the layout as it was before the row
          // changed type, e.g. a text message turning into an action row.
          scrollToEndIfNeeded();
          refreshAdapter();
        }
      } else {
        update.run();
      }
    } else {
      update.run();
    }
  }

  public void updateMessageStatus(final Message message, final Progress status) {
    if (attached) {
      // Only rows on screen are touched; an off-screen or detached message gets no status update
      // here.
      View messageView = findViewForMessage(message.id);
      if (messageView != null) {
        Object tag = messageView.getTag();
        // Only own-message rows, which use ChatMessageViewHolder, show a progress status.
        if (tag instanceof ChatMessageViewHolder) {
          ((ChatMessageViewHolder) tag).bindMessage(status);
        }
      }
    }
  }

  public void updateAttachment(final Uri uri, final Progress status) {
    if (attached) {
      allItemsMatch(new ItemVisitor() {
        @Override
        public boolean accept(SwipeableViewHolder itemHolder) {
          // Every visible swipeable holder is offered the update; returning true keeps the walk
          // going.
          itemHolder.updateAttachment(uri, status);
          return true;
        }
      });
    }
  }

  public boolean replaceUri(final Uri oldUri, final Uri newUri) {
    final AtomicBoolean found = new AtomicBoolean(false);
    // Searches only rows currently on screen; the visitor returns false on its first match and the
    // flag records whether any match was found.
    applyToItems(new SwipeableViewHolder.ViewVisitor() {
      @Override
      public boolean visit(View view) {
        Object tag = view.getTag();
        if (tag instanceof UriHolder) {
          UriHolder holder = (UriHolder) tag;
          if (oldUri.equals(holder.getUri())) {
            holder.setUri(newUri);
            found.set(true);
            return false;
          }
        }
        return true;
      }
    });
    return found.get();
  }

  public void setSelectionMode(boolean enabled) {
    // Redraws only when the mode actually changes and the list is attached.
    if (pagedList.isSelectionMode() != enabled) {
      pagedList.setSelectionMode(enabled);
      if (attached) {
        refreshAdapter();
      }
    }
  }

  public void setAvatarsShown(boolean enabled) {
    adapter.setAvatarsShown(enabled);
  }

  public void setHighlightedId(Long id) {
    adapter.setHighlightedId(id);
  }

  private interface ItemVisitor {
    public boolean accept(SwipeableViewHolder itemHolder);
  }

  private void applyToItems(final SwipeableViewHolder.ViewVisitor visitor) {
    allItemsMatch(new ItemVisitor() {
      @Override
      public boolean accept(SwipeableViewHolder itemHolder) {
        return itemHolder.forEachChild(visitor);
      }
    });
  }

  private boolean allItemsMatch(ItemVisitor visitor) {
    // Stops at the first visitor that returns false and reports false; with no visible children,
    // or none swipeable, the result is true. Children with other tags, such as the footer, are
    // skipped.
    int visibleChildren = view.getChildCount();
    for (int i = 0; i < visibleChildren; i++) {
      View itemView = view.getChildAt(i);
      Object tag = itemView.getTag();
      if (tag instanceof SwipeableViewHolder) {
        if (!visitor.accept((SwipeableViewHolder) tag)) {
          return false;
        }
      }
    }
    return true;
  }

  private View findViewForMessage(long messageId) {
    // A linear pass over visible children; a message scrolled off screen gives null.
    int visibleChildren = view.getChildCount();
    for (int i = 0; i < visibleChildren; i++) {
      View itemView = view.getChildAt(i);
      UnreadTracker item = getItemForView(itemView);
      if (item != null && item.getMessage().id == messageId) {
        return itemView;
      }
    }
    return null;
  }

  // Footer behavior.

  public boolean canLoadMore() {
    // False while a jump from scrollToMessage is pending, even if the loader still has pages.
    return (pagedList.getLoadCount() > 0) && !pendingScroll;
  }

  public void setFooterText(String message) {
    // A null message hides the bubble instead of clearing its text.
    if (message != null) {
      footerText.setText(message);
      footerText.show();
    } else {
      footerText.hide();
    }
  }

  @Override
  public void onItemShown(FooterItem item) {
    // When a footer item appears, the list stays pinned to the end if it was already there.
    scrollToEndIfNeeded();
  }

  // List behavior.

  public void updateSwipeState(Message message) {
    // Non-action messages slide out before removal; action rows are removed at once.
    boolean swipe = !ChatListAdapter.isActionMessage(message);
    applySwipe(message, swipe);
  }

  private void applySwipe(Message message, boolean swipe) {
    if (swipe) {
      removeWithAnimation(message);
    } else {
      boolean removed = removeMessage(message);
      // The adapter is refreshed only when a matching item was found and removed.
      if (removed) {
        refreshAdapter();
      }
    }
  }

  public void animateRemoval(final Message message, final Runnable onEnd) {
    View messageView = findViewForMessage(message.id);
    // Both a visible row and an attached list are needed; otherwise onEnd runs at once with no
    // animation.
    if (messageView != null && attached) {
      // Animate it.
      boolean toRight = message.isOwn();
      Animation animation = new SlideAnimation(messageView, toRight);
      animation.setDuration(500);
      messageView.startAnimation(animation);
      // The 500 ms delay matches the animation duration, so onEnd runs once the slide has
      // finished.
      messageView.postDelayed(new Runnable() {
        @Override
        public void run() {
          onEnd.run();
        }
      }, 500);
    } else {
      onEnd.run();
    }
  }

  private void removeWithAnimation(final Message message) {
    animateRemoval(message, new Runnable() {
      @Override
      public void run() {
        // The list may have been destroyed during the 500 ms delay, so removal is skipped then.
        if (!pagedList.isDestroyed()) {
          removeMessage(message);
        }
      }
    });
  }

  private boolean removeMessage(Message message) {
    // Removes only the first item whose message id matches.
    for (int i = 0, count = pagedList.getSize(); i < count; i++) {
      if (pagedList.getItem(i).getMessage().id == message.id) {
        pagedList.remove(i);
        return true;
      }
    }
    return false;
  }

  private void scrollToEndIfNeeded() {
    if (isAtBottom()) {
      // Posted so the scroll runs after the layout pass that the caller's refresh triggers.
      view.post(new Runnable() {
        @Override
        public void run() {
          scrollToEnd();
        }
      });
    }
  }

  public boolean isAtBottom() {
    int itemCount = view.getCount();
    // view.getCount includes the footer. Example: 10 messages plus footer give 11; with the footer
    // visible the end position is 10, the footer itself; hidden, it is 9, the last message, and
    // the list is at the bottom when the last visible position reaches it.
    int footerCount = footer.isVisible() ? itemCount : (itemCount - 1);
    int endPosition = footerCount - 1;
    int lastVisible = view.getLastVisiblePosition();
    return lastVisible >= endPosition;
  }

  // List listeners.

  private final ListLoader.DataObserver listListener = new ListLoader.DataObserver() {
    @Override
    public void onReplaced(List list) {
      refreshAdapter();
    }

    @Override
    public void onInserted(int position, int count) {

      // When the size equals count, this insert filled an empty list, so a plain refresh at the
      // end is enough.
      if (pagedList.getSize() > count) {
        if (position == 0) {
          // If we're inserting before the first item, we have to keep the scroll
          // position.

          int visiblePosition = view.getFirstVisiblePosition();

          int relativeOffset = 0;
          View firstVisible = view.getChildAt(0);
          if (firstVisible != null) {
            int offset = firstVisible.getTop();

            // getTop() includes the list's top padding; subtract it to get the offset
            // passed to setSelectionFromTop().
            int padding = view.getPaddingTop();
            // Example: first visible position 3 with its top at 12 px and 8 px padding gives an
            // offset of 4; after 20 items are prepended the list selects position 23 at 4 px, so
            // the same row stays in place.
            relativeOffset = offset - padding;
          }

          refreshAdapter();
          view.requestFocusFromTouch();
          view.setSelectionFromTop(visiblePosition + count, relativeOffset);
          return;
        } else if (position == (pagedList.getSize() - 1)) {
          // Something was inserted as the last item.

          UnreadTracker item = pagedList.getItem(position);
          // This branch runs only when the insert starts at the last index, i.e. a single appended
          // item; larger appends fall through to the plain refresh.
          Message insertedMessage = item.getMessage();

          // If it's an outgoing message, unhighlight any previous highlight.
          if (insertedMessage.isOwn()) {
            adapter.setHighlightedId(null);
          }

          // Refresh the list before scrolling.
          refreshAdapter();

          if (insertedMessage.isOwn()) {
            // If this was a sent message, scroll to the end in any case.
            scrollToEnd();
          } else {
            // If this was an inbound message, only scroll to the end if the user was already at the
            // end of the list.
            scrollToEndIfNeeded();
          }

          return;
        }
      }

      // Reached by inserts in the middle and by the first fill of an empty list.
      refreshAdapter();
    }

    @Override
    public void onRemoved(int position, List list) {
      refreshAdapter();
    }

    @Override
    public void onPageLoaded(int position, int count) {
      // While a jump is pending, the first page triggers another load instead of a change
      // notification; the jump happens when a later page arrives.
      if (position == 0) {
        if (!pendingScroll) {
          listCallbacks.onListChanged();
        } else {
          pagedList.load();
        }
      } else if(position > 0) {
        if (pendingScroll) {
          pendingScroll = false;
          listCallbacks.onListChanged();

          // The list is hidden until the scroll helper's runnable restores alpha, so the
          // intermediate positions are not seen.
          view.setAlpha(0);
          scrollToPositionWhenVisible(count, 100, 1, 30, new Runnable() {
            @Override
            public void run() {
              view.setAlpha(1);
            }
          });
        }
      }
    }

    @Override
    public void onChanged() {
      // Unlike refreshAdapter, this notifies even while detached.
      adapter.notifyDataSetChanged();
      listCallbacks.onListChanged();
    }
  };

  // Item event listeners.

  private final ChatListAdapter.ChatAdapterListener itemListener = new ChatListAdapter.ChatAdapterListener() {
    @Override
    public void onItemClick(ChatListHeaderViewHolder listItem) {
      UnreadTracker item = listItem.getItem();
      // Pending items that show as unread give a toast instead of being handled as a click.
      if (item.isPending() && item.shouldShowUnread()) {
        Context context = view.getContext();
        ActivityNavigator.showToast(context, R.string.sf__chat_swipe_to_show_toast);
        return;
      }

      View itemView = listItem.getView();
      itemView.playSoundEffect(SoundEffectConstants.CLICK);
      listCallbacks.onItemSwiped(itemView);
    }

    @Override
    public boolean onItemLongClick(ChatListHeaderViewHolder listItem) {
      // Long clicks are never consumed here.
      return false;
    }

    @Override
    public void onMessageClick(Message message) {
      listCallbacks.onMessageOpened(message);
    }

    @Override
    public boolean isEnabled() {
      // The adapter exposes this as secure mode to its holders.
      return actionListener.canSend();
    }

    @Override
    public void sendIntent(Intent intent, UnreadTracker item, Integer apiVersion) {
      Message message = item.getMessage();
      actionListener.onSend(intent, message, apiVersion);
    }
  };

  private final DataSetObserver adapterObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      listCallbacks.onDataSetChanged();
    }
  };

  private final ContactCache.ContactListener dataListener = new ContactCache.ContactListener() {
    @Override
    public void onContact(User contact) {
      // Only incoming rows react: the time label is updated when the row is selectable, and the
      // avatar is reloaded when it is shown.
      allItemsMatch(new ItemVisitor() {
        @Override
        public boolean accept(SwipeableViewHolder itemHolder) {
          if (itemHolder instanceof AvatarViewHolder) {
            AvatarViewHolder avatarHolder = (AvatarViewHolder) itemHolder;

            if (avatarHolder.isSelectable()) {
              avatarHolder.updateTimeLabel();
            }

            if (avatarHolder.isAvatarShown()) {
              avatarHolder.refreshAvatar();
            }
          }
          return true;
        }
      });
    }
  };

  ///////////////////////////////////////////////////////////////// scroll listener

  private class LoadMoreScrollListener extends BusScrollListener {
    public LoadMoreScrollListener(com.squareup.picasso.Picasso bus, Context context) {
      super(bus, context);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleItemCount, int totalItemCount) {
      // The base listener is called first so it still receives every scroll event.
      super.onScroll(view, firstVisible, visibleItemCount, totalItemCount);

      // If we have no further items to load, bail.
      int loadCount = pagedList.getLoadCount();
      if (loadCount <= 0) {
        return;
      }

      // Do nothing if we're already loading.
      ListLoader.LoadState state = pagedList.getState();

      // Example: firstVisible 5 of 50 gives 0.1 and loads; 10 of 50 gives 0.2 and doesn't. With
      // zero items the ratio is NaN, the comparison is false and nothing loads.
      float scrollRatio = (float) firstVisible / (float) totalItemCount;
      if (scrollRatio < 0.15F && (state == ListLoader.LoadState.READY_TO_LOAD)) {
        // If we're in the top 15% of the list, load more items.
        pagedList.load();
      }
    }
  }

  private final AbsListView.RecyclerListener recycleListener = new AbsListView.RecyclerListener() {
    @Override
    public void onMovedToScrapHeap(View view) {
      Object tag = view.getTag();
      // The same unbinding as the adapter's detach listener, applied when a row is recycled.
      if (tag instanceof ChatListHeaderViewHolder) {
        ChatListHeaderViewHolder holder = (ChatListHeaderViewHolder) tag;
        if (holder.isBound()) {
          holder.unbind();
        }
      }
    }
  };

  private final AudioPlayer.Listener unreadListener = new AudioPlayer.Listener() {
    @Override
    public void onStateChanged(AudioPlayer.State oldState, AudioPlayer.State newState, PlaybackInfo info) {
      // Only completed playback counts; the player's tag must be an ItemKey for the played message
      // to be found.
      if (info instanceof CompletedInfo) {
        CoreManager core = CoreManager.getInstance();

        Object current = core.getAudioPlayer().getTag();
        if (current instanceof ItemKey) {
          ItemKey key = (ItemKey) current;

          Message message = key.getItem().getMessage();
          // Only messages whose read status is "in_unread" are passed to the dispatcher's
          // throttle.
          if ("in_unread".equals(message.readStatus)) {
            core.getMessageDispatcher().throttle(message.id);
          }
        }
      }
    }
  };

  /**
   * Slides a row sideways, from no offset to its full width as measured when the animation was
   * created, in the chosen direction.
   */
  private static class SlideAnimation extends Animation {
    private final boolean toRight;
    private final View view;
    private final int startWidth;

    public SlideAnimation(View view, boolean toRight) {
      this.view = view;
      this.startWidth = view.getWidth();
      this.toRight = toRight;

      setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Example: a 400 px wide row at interpolated time 0.5 is shifted by 200 px, positive when
      // moving right and negative when moving left.
      final float currentWidth = (interpolatedTime * startWidth);

      float toX;
      if (toRight) {
        toX = currentWidth;
      } else {
        toX = -currentWidth;
      }

      view.setTranslationX(toX);
    }

    @Override
    public boolean willChangeBounds() {
      // Only the translation changes, never the view's bounds.
      return false;
    }
  }

  ///////////////////////////////////////////////////////////////// parcelable

  public static class ChatListState implements Parcelable {
    /**
     * listState and selectionState are required by the constructor; pendingScroll and
     * highlightedId may be null.
     */
    public final ListLoader.SavedState listState;
    public final MessageBuffer selectionState;
    public final ScrollPosition pendingScroll;
    public final Long highlightedId;

    public ChatListState(
        ListLoader.SavedState listState,
        MessageBuffer selectionState,
        ScrollPosition pendingScroll, Long highlightedId) {
      this.listState = Preconditions.checkNotNull(listState);
      this.selectionState = Preconditions.checkNotNull(selectionState);
      this.pendingScroll = pendingScroll;
      this.highlightedId = highlightedId;
    }

    @Override
    public int describeContents() {
      return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order must match the read order in the Parcel constructor.
      dest.writeParcelable(listState, flags);
      dest.writeParcelable(selectionState, flags);
      dest.writeParcelable(pendingScroll, flags);
      // Written through ParcelUtils so that a null highlight survives the round trip.
      ParcelUtils.writeNullableLong(dest, highlightedId);
    }

    private ChatListState(Parcel parcel) {
      // Each value is read with its own class's loader, in the order writeToParcel wrote them.
      this.listState = parcel.readParcelable(ChatMessageList.SavedState.class.getClassLoader());
      this.selectionState = parcel.readParcelable(MessageBuffer.class.getClassLoader());
      this.pendingScroll = parcel.readParcelable(ScrollPosition.class.getClassLoader());
      this.highlightedId = ParcelUtils.readNullableLong(parcel);
    }

    /**
     * Rebuilds the state through the private Parcel constructor.
     */
    public static final Creator<ChatListState> CREATOR = new Creator<ChatListState>() {
      public ChatListState createFromParcel(Parcel in) {
        return new ChatListState(in);
      }

      public ChatListState[] newArray(int size) {
        return new ChatListState[size];
      }
    };
  }

  public ChatListState saveState() {
    ScrollPosition pendingScroll = null;
    // A list sitting at the bottom saves no position; null tells restoreState to scroll to the end
    // instead.
    if (!isAtBottom()) {
      pendingScroll = getScrollPosition();
    }

    Long highlightedId = adapter.getHighlightedId();
    ChatListState state = new ChatListState(pagedList.saveState(), selectionState, pendingScroll, highlightedId);
    return state;
  }

  public void restoreState(final ChatListState state) {
    // Saved copies are added to the existing buffer, not swapped in for it, so the paged list
    // keeps the same buffer instance.
    selectionState.addAll(state.selectionState);
    pagedList.restoreState(state.listState);
    adapter.setHighlightedId(state.highlightedId);

    // Posted so the scroll is applied after the restored data has been laid out.
    view.post(new Runnable() {
      @Override
      public void run() {
        if (state.pendingScroll != null) {
          restoreScrollPosition(state.pendingScroll);
        } else {
          scrollToEnd();
        }
      }
    });
  }

  public void refreshAdapter() {
    // Does nothing while detached; attach calls notifyDataSetChanged itself.
    if (attached) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Implemented by the host; canSend also decides the adapter's secure mode.
   */
  public static interface ChatActionListener {
    public void onSend(Intent result, Message tracker, Integer apiVerision);
    public boolean canSend();
  }

  /**
   * Receives list-level events from the controller for the host to handle.
   */
  public static interface ChatListCallbacks {
    public void onItemSwiped(View view);
    public void onMessageOpened(Message message);
    public void onRefreshRequested();
    public void onListChanged();
    public void onDataSetChanged();
  }
}
