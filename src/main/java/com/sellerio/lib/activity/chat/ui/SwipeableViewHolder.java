/*
 * Base row for message items. A left-edge swipe toggles the item's suppressed flag, and the time
 * label is rebuilt by the subclass's buildLabel. That label is refreshed on a timer driven by the
 * message's remaining time. bind adds the unread listener, schedules the refresh, inserts the
 * content view through the host style, syncs attachment progress and marks the message read.
 * unbind undoes those same steps before super.unbind. Attachment child views tagged with a
 * UriHolder receive download progress, and markRead throttles the id of an unread incoming message
 * that is not a file attachment.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.message.MessageDispatcher;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.lib.util.DurationFormatter;
import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public abstract class SwipeableViewHolder extends ChatListHeaderViewHolder {

    private final TextView timeLabel;
    private final ViewGroup contentContainer;
    private final SwipeLayout swipeLayout;
    private final ImageView hideShowIcon;

    /**
     * Set when a swipe starts opening and cleared on close. While set, click and long click are
     * ignored, and a hand release toggles suppression.
     */
    private boolean isSwiping = false;

    @Override
    public HeaderDataSource getListener() {
        // Returns the same object as host(), only typed as the wider interface.
        return host();
    }

    public SwipeableViewHolder(LinearLayout view, Host dataSource) {
        super(view, dataSource);

        timeLabel = (TextView) view.findViewById(R.id.time_label);
        contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
        // The hide/show action view is revealed by dragging in from the left edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                view.findViewById(R.id.hide_show_action));
        swipeLayout.addSwipeListener(swipeListener);
        swipeLayout.setSoundEffectsEnabled(false);
        swipeLayout.setOnLongClickListener(longClickListener);
        swipeLayout.setOnClickListener(clickListener);

        hideShowIcon = (ImageView) swipeLayout.findViewById(R.id.hide_show_icon);
    }

    public Host host() {
        // Narrows the stored listener; the constructor only accepts a Host.
        return (Host) super.getListener();
    }

    @Override
    public void bind(UnreadTracker item, UnreadTracker previous, ThemeColorizer theme) {
        super.bind(item, previous, theme);

        // Bind listeners
        item.addListener(unreadListener);

        // Sync swipe state
        boolean swipeable = item.isPending();
        // Only pending items can be swiped.
        swipeLayout.setSwipeEnabled(swipeable);
        View view = getView();
        // Clears any horizontal offset the row view carries from earlier use.
        view.setTranslationX(0);

        // Create message-type-dependent view
        host().getStyle().addMessageView(contentContainer, item, callbacks);

        // Sync views and schedule an update to the time label
        updateTimeLabel();
        // Posts a refresh only while the message still has remaining time.
        scheduleRefresh();

        // Sync all attachments (specifically progress) one time
        refreshAttachments();

        // Mark read now and again after updating the item
        markRead();
    }

    @Override
    public void unbind() {
        // Removes the queued label refresh before the holder is unbound.
        cancelRefresh();

        UnreadTracker item = getItem();
        // Removed from the same item that bind registered it on.
        item.removeListener(unreadListener);

        host().getStyle().removeMessageView(contentContainer);

        super.unbind();
    }

    private void scheduleRefresh() {
        // Requires a bound holder; refreshRunnable checks isBound before calling this.
        Preconditions.checkState(isBound());
        Message message = getMessage();
        long duration = message.getRemainingTime();

        if (duration > 0) {
            long millis = DurationFormatter.toMillis(duration);
            // Fires 100 ms after the remaining time has passed. If toMillis gives 3000, the
            // refresh runs at 3100 ms and reschedules itself until the remaining time is no longer
            // positive.
            long delay = Math.max(0, millis + 100);
            View view = getView();
            view.postDelayed(refreshRunnable, delay);
        }
    }

    private void cancelRefresh() {
        View view = getView();
        view.removeCallbacks(refreshRunnable);
    }

    /**
     * Hook run after markRead throttles a message; AvatarViewHolder uses it to rebuild the label.
     */
    protected void onAfterAction() {
    }

    private void markRead() {
        UnreadTracker item = getItem();

        // Update read state and, if necessary, call dispatcher
        Message message = item.getMessage();

        // Only for an item that should not show as unread, whose message is "in_unread" and whose
        // content is not a FileAttachment.
        if (!item.shouldShowUnread() && "in_unread".equals(message.readStatus) && !(message.getContent() instanceof FileAttachment)) {
            CoreManager core = CoreManager.getInstance();
            MessageDispatcher dispatcher = core.getMessageDispatcher();
            dispatcher.throttle(message.id);
            onAfterAction();
        }
    }

    protected abstract CharSequence buildLabel(Message message);

    public void updateTimeLabel() {
        Message message = getMessage();
        CharSequence label = buildLabel(message);
        timeLabel.setText(label);
    }

    protected String formatTime(Message message) {
        // Build label for time sent/received
        DateTime time = ArrayUtils.firstNonNull(new DateTime[]{message.sentTime, message.creationTime});
        String timeStr = null;

        // sentTime is preferred and creationTime is the fallback; with neither set the result is
        // null.
        if (time != null) {
            timeStr = DateFormats.formatDateTime(time);
        }

        return timeStr;
    }

    protected String formatDuration(Message message) {
        // Build label for duration
        long duration = message.getRemainingTime();
        String durationStr = null;

        // Zero still produces a label, but a negative value gives null; scheduleRefresh stops at
        // zero because it needs a value above zero.
        if (duration >= 0L) {
            // Joda reads the long as milliseconds with day-time fields, so 90061000 normalises to
            // 1 day, 1 hour, 1 minute and 1 second.
            Period durationPeriod = new Period(duration, PeriodType.dayTime()).normalizedStandard();
            String durationNice = DurationFormatter.format(durationPeriod);
            durationStr = "(" + durationNice + ")";
        }

        return durationStr;
    }

    public void updateAttachment(final Uri uri, final Progress progress) {
        forEachChild(new ViewVisitor() {
            @Override
            public boolean visit(View view) {
                Object tag = view.getTag();

                if (tag instanceof UriHolder) {
                    UriHolder holder = (UriHolder) tag;
                    Uri attachUri = holder.getUri();
                    // The uri argument must be non-null; a holder with a null uri never matches.
                    if (uri.equals(attachUri)) {
                        holder.onMessage(progress);
                    }
                }

                // Returning true visits every child, since several views may share one uri.
                return true;
            }
        });
    }

    public void refreshAttachments() {
        forEachChild(new ViewVisitor() {
            @Override
            public boolean visit(View view) {
                Object tag = view.getTag();

                if (tag instanceof UriHolder) {
                    UriHolder holder = (UriHolder) tag;
                    Uri uri = holder.getUri();

                    // Holders without a uri are skipped.
                    if (uri != null) {
                        // Get any known progress
                        Progress progress = CoreManager.getInstance().getDownloadCache().getProgress(uri);
                        holder.onMessage(progress);
                    }
                }

                return true;
            }
        });
    }

    public boolean forEachChild(ViewVisitor visitor) {
        boolean ret = true;

        // Stops at the first visitor that returns false and reports false; an empty container
        // returns true.
        for (int i = 0, z = contentContainer.getChildCount(); ret && i < z; ++i) {
            ret = visitor.visit(contentContainer.getChildAt(i));
        }

        return ret;
    }

    private void updateVisibilityIcon() {
        // Pick the icon that corresponds with the current visibility state
        UnreadTracker item = getItem();
        // The icon shows the visibility state the current swipe will change.
        int iconRes = item.shouldShowUnread()
                ? R.drawable.sf__ic_visibility_white_36dp
                : R.drawable.sf__ic_visibility_off_white_36dp;

        Context context = getView().getContext();
        Drawable icon = AndroidCompat.getDrawableCompat(context, iconRes);
        hideShowIcon.setImageDrawable(icon);
    }

    protected boolean onItemLongPress() {
        Host host = host();
        // During a swipe the host is not asked and the long press reports false.
        return !isSwiping && host.onItemLongClick(SwipeableViewHolder.this);
    }

    private final SwipeLayout.SwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onClose(SwipeLayout layout) {
            isSwiping = false;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            isSwiping = true;
            updateVisibilityIcon();
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float leftOverhang,
                float topOverhang) {
            // Deferred to a later message-loop pass, after the swipe layout has finished handling
            // the release.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.close();

                    if (isSwiping) {
                        UnreadTracker item = getItem();
                        // Holds the negation of the current flag, so each completed swipe flips
                        // suppression.
                        boolean suppressed = !item.isSuppressed();
                        item.setSuppressed(suppressed);
                    }
                }
            });
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return onItemLongPress();
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isSwiping) {
                Host host = host();
                host.onItemClick(SwipeableViewHolder.this);
            }
        }
    };

    private final UnreadTracker.Listener unreadListener = new UnreadTracker.Listener() {
        @Override
        public void onChanged() {
            // Any change to the tracker re-runs the mark-read check.
            markRead();
        }
    };

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A refresh that fires after unbind does nothing and does not reschedule.
            if (isBound()) {
                updateTimeLabel();
                scheduleRefresh();
            }
        }
    };

    private final MessageContentViewHolder.MessageContentListener callbacks = new MessageContentViewHolder.MessageContentListener() {
        @Override
        public String getText() {
            // The message id as a string.
            return "" + getMessage().id;
        }

        @Override
        public Context getContext() {
            return host().getContext();
        }

        @Override
        public void onClick() {
            host().onItemClick(SwipeableViewHolder.this);
        }

        @Override
        public boolean onLongClick() {
            return host().onItemLongClick(SwipeableViewHolder.this);
        }

        @Override
        public void startActivity(Intent intent, Integer requestCode) {
            host().startActivity(intent, getItem(), requestCode);
        }

        @Override
        public boolean isEnabled() {
            Message message = getMessage();
            CoreManager core = CoreManager.getInstance();
            MessageDispatcher dispatcher = core.getMessageDispatcher();
            // Content counts as enabled while the dispatcher still holds the message as pending.
            return dispatcher.isPending(message.id);
        }

        @Override
        public void onAction() {
            Message message = getMessage();
            CoreManager core = CoreManager.getInstance();
            MessageDispatcher dispatcher = core.getMessageDispatcher();
            // The content's action cancels the pending send for this message id.
            dispatcher.cancelPending(message.id);
        }
    };

    /**
     * What a row needs from its owner: context, starting activities for an item, avatar loading
     * and the per-type view registry.
     */
    public interface Host extends HeaderDataSource {
        Context getContext();

        void startActivity(Intent intent, UnreadTracker item, Integer requestCode);

        AvatarManager getAvatarLoader();

        MessageViewRegistry getStyle();

    }

    /**
     * Returning false stops forEachChild early.
     */
    public interface ViewVisitor {
        boolean visit(View view);
    }

}
