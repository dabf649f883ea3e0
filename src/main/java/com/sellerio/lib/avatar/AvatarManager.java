/*
 * Binds AvatarViews to user or group avatar sources and keeps them current. Each bind stores the
 * source and size settings as view tags. Once the manager is started, it also swaps the view's
 * drawable for a fresh one from the shared factory. Views register while attached to a window, so
 * start can rebind every tracked view, and event-bus updates can rebind views that show a matching
 * user. Binds made before start only record tags; drawables appear when start runs or when the
 * view attaches.
 */
package com.sellerio.lib.avatar;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.PairedStatusRequest;
import com.sellerio.lib.model.ProfileView;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class AvatarManager {

    private final EventBus eventBus;
    private final AvatarDrawableFactory factory;
    /**
     * Holds views bound while attached to a window; add and remove follow the view's attach and
     * detach callbacks.
     */
    private final List<AvatarView> views = new ArrayList<AvatarView>();
    private boolean started = false;

    private static class BindInfo {
        public final AvatarSize size;
        public final boolean animate;
        public BindInfo(AvatarSize size, boolean animate) {
            this.size = Preconditions.checkNotNull(size);
            this.animate = animate;
        }
    }

    public AvatarManager() {
        CoreManager app = CoreManager.getInstance();
        factory = app.getAvatarDrawableFactory();
        eventBus = app.getEventBus();
    }

    public void start() {
        Preconditions.checkState(!started);
        started = true;
        eventBus.register(this);
        // Binds made while stopped only stored their tags, so each tracked view gets its drawable
        // here.
        refreshAll();
    }

    public void stop() {
        Preconditions.checkState(started);
        started = false;
        eventBus.unregister(this);
    }

    public boolean isStarted() {
        return started;
    }

    @Subscribe
    public void onEvent(PairedStatusRequest event) {
        // Rebinds views showing the user with this ID without changing the user.
        updateMatching(event.getId(), null);
    }

    @Subscribe
    public void onEvent(final ProfileView event) {
        // Mutates the User held by the matching source in place, so later rebinds from refreshAll
        // also see the new name and avatar.
        updateMatching(event.getName(), new TextUpdater() {
            @Override
            public void update(User user) {
                // The name is taken from the event's status, and the avatar is replaced only when
                // the event reports online.
                user.name = event.getStatus();
                if (event.isOnline()) {
                    user.setAvatar(event.getAvatar());
                }
            }
        });
    }

    private void refreshAll() {
        for(AvatarView view : views) {
            bindView(view);
        }
    }

    private void bindView(AvatarView view) {
        BindInfo info = getBindInfo(view);
        AvatarSource source = getSource(view);
        bindSource(view, source, info);
    }

    private void updateMatching(String id, TextUpdater updater) {
        for(AvatarView view : views) {
            AvatarSource source = getSource(view);
            // Only user sources can match, and group sources are skipped; id must be non-null.
            if(source instanceof ContactAvatarSource2) {
                User user = ((ContactAvatarSource2)source).getContact();
                if(id.equals(user.jid)) {
                    if(updater != null) {
                        updater.update(user);
                    }

                    BindInfo info = getBindInfo(view);
                    bindUser(view, user, info);
                }
            }
        }
    }

    private interface TextUpdater {
        public void update(User user);
    }

    public void bind(AvatarView view, User user, AvatarSize size) {
        // This overload always shows presence when the source reports it.
        BindInfo info = new BindInfo(size, true);
        bindUser(view, user, info);
    }

    public void bind(AvatarView view, User user, AvatarSize size, boolean animate) {
        BindInfo info = new BindInfo(size, animate);
        bindUser(view, user, info);
    }

    private void bindUser(AvatarView view, User user, BindInfo info) {
        AvatarSource source = new ContactAvatarSource2(user);
        bindSource(view, source, info);
    }

    public void bindContact(AvatarView view, Group contact, AvatarSize size) {
        // Animate is false here, so the presence badge is always hidden for groups.
        BindInfo info = new BindInfo(size, false);
        AvatarSource source= new ContactAvatarSource(contact);
        bindSource(view, source, info);
    }

    private void bindSource(AvatarView view, AvatarSource source, BindInfo info) {
        // Tags are written even when stopped, so refreshAll and attachView can rebuild the binding
        // later.
        view.setManager(this);
        view.setTag(R.id.sf__tag_avatar_source, source);
        view.setTag(R.id.sf__tag_bind_info, info);

        // An unattached view is tracked later by attachView from onAttachedToWindow, which works
        // because the manager was just set on the view.
        if (view.isAttached() && !this.views.contains(view)) {
            this.views.add(view);
        }

        if (isStarted()) {
            AvatarDrawable existing = view.getContent();
            if (existing != null) {
                // The old drawable goes back to the pool before create runs, so create may hand
                // the same instance straight back, rebound to the new source.
                this.factory.recycle(existing);
            }

            AvatarDrawable drawable = this.factory.create(source, info.size);
            view.setContent(drawable);

            // A null online value, which also results from animate being false, hides the badge;
            // otherwise the badge shows and reflects the source's state.
            Boolean online = null;
            if (info.animate) {
                online = source.getOnline();
            }

            if (online != null) {
                view.setPresenceVisible(true);
                view.setOnline(online);
            } else {
                view.setPresenceVisible(false);
            }
        }
    }

    private BindInfo getBindInfo(AvatarView view) {
        // Throws for a view that was never bound, since both tags are set only in bindSource.
        return Preconditions.checkNotNull((BindInfo)view.getTag(R.id.sf__tag_bind_info));
    }

    private AvatarSource getSource(AvatarView view) {
        return Preconditions.checkNotNull((AvatarSource)view.getTag(R.id.sf__tag_avatar_source));
    }

    protected void attachView(AvatarView view) {
        Preconditions.checkNotNull(view);
        if (!views.contains(view)) {
            views.add(view);
            if (isStarted()) {
                bindView(view);
            }
        }
    }

    protected void detachView(AvatarView view) {
        Preconditions.checkNotNull(view);
        // The drawable stays on the view and is not recycled here.
        views.remove(view);
    }
}
