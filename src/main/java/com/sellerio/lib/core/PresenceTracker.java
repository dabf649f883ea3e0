/*
 * Maintains the signed-in user's presence and profile. Presence is active while the app state is
 * at least UI and the chat session is active. Each change is posted as a PairedStatusRequest and
 * sent to the ChatManager. A session start launches the profile, company and contact sync jobs,
 * and a session close stops the profile job. updateProfile saves changed name or avatar locally,
 * then sends only the changed fields to the server.
 */
package com.sellerio.lib.core;

import android.text.TextUtils;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.data.model.ChatFlag;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.AppStateChangedEvent;
import com.sellerio.lib.model.ConnectionChangedEvent;
import com.sellerio.lib.model.PairedStatusRequest;
import com.sellerio.lib.model.SessionClosedEvent;
import com.sellerio.lib.model.SessionStartedEvent;
import com.sellerio.lib.task.JobRunner;
import com.sellerio.lib.task.ServerCallTask;
import com.sellerio.lib.task.SyncCompanyInfoTask;
import com.sellerio.lib.task.UserProfileSyncTask;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.backend.UserInfoOut;

import java.util.concurrent.Callable;

public class PresenceTracker {

    /**
     * Volatile because isOnline reads it from callers on other threads than the event handlers
     * writing it.
     */
    private volatile boolean active;
    private final CoreManager app;
    private final ChatManager sync;
    /**
     * Runner of the profile sync job; it is checked on session start to avoid launching the jobs
     * twice, and cleared when the session closes.
     */
    private JobRunner session;

    public PresenceTracker(CoreManager app, EventBus eventBus, ChatManager socket) {
        this.app = Preconditions.checkNotNull(app);
        this.sync = Preconditions.checkNotNull(socket);
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(AppStateChangedEvent response) {
        updatePresence();
    }

    @Subscribe
    public void onEvent(ConnectionChangedEvent event) {
        updatePresence();
    }

    @Subscribe
    public void onEvent(SessionClosedEvent response) {
        // Reset without posting a status request, so after the next sign-in any active presence
        // counts as a change and is announced.
        active = false;
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    private void updatePresence() {
        // Without a session (signed out) there is no presence to announce.
        UserSession signedIn = app.getSession();
        if (signedIn == null) return;
        // Example: an app at UI level with an active chat session yields true. Backgrounding below
        // UI, or a dropped session, yields false.
        boolean active = app.getAppState().getLevel() >= AppState.UI.getLevel()
            && sync.isSessionActive();

        // Only transitions are announced; repeated events with an unchanged result post nothing.
        if (this.active != active) {
            this.active = active;

            // The session read above: a sign-out on another thread may clear the app's meanwhile.
            String sessionId = signedIn.getJid();

            // The two flags are always opposite: going online sends offline=false and online=true.
            ChatFlag offline = new ChatFlag(!active, null);
            ChatFlag online = new ChatFlag(active, null);

            PairedStatusRequest request = new PairedStatusRequest(sessionId, offline, online);
            MainThread.postEvent(request);

            // The server is only told while the session is up, so losing the session flips the
            // local flag without a setOnline call.
            if (sync.isSessionActive()) {
                sync.setOnline(active);
            }
        }
    }

    @Subscribe
    public void onEvent(SessionStartedEvent event) {
        // Runs again only if no profile runner exists or it is not started; the company and
        // contact runners are not tracked, so each start of a new profile runner starts them too.
        if (session == null || !session.isStarted()) {
            UserProfileSyncTask task = new UserProfileSyncTask();
            session = app.getJobManager().createRunner(task);
            session.start();
            // The company's name and colours are fetched with the profile, once per session.
            app.getJobManager().createRunner(new SyncCompanyInfoTask()).start();
            // So are the contacts' presences, from the server's contact list.
            app.getJobManager().createRunner(new ServerCallTask(app.getContactManager())).start();
        }
    }

    public boolean isOnline() {
        return active;
    }

    /**
     * Runs applyProfileUpdate through Tasks.runCallableOnMain with the app executor. Exceptions
     * are printed and rethrown, so the returned task fails instead of completing.
     */
    public bolts.Task<Void> updateProfile(final String name, final ValueHolder<Avatar> avatar) {
        return Tasks.runCallableOnMain(app.getExecutor(), new Callable() {
            @Override
            public Object call() throws Exception {
                return update();
            }

            public Void update() throws Exception {
                try {
                    applyProfileUpdate(name, avatar);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                return null;
            }
        });
    }

    private void applyProfileUpdate(String username,
                                    ValueHolder<Avatar> newAvatarHolder) throws Exception {
        // Requires a signed-in session; requireSession supplies the user whose fields are changed
        // in place.
        CoreManager app = CoreManager.getInstance();
        User user = app.requireSession().getUser();

        boolean avatarUpdated = false;
        // A null holder leaves the avatar untouched, while a holder with a null value can clear it
        // if the current avatar differs.
        if (newAvatarHolder != null) {
            Avatar newAvatar = newAvatarHolder.getValue();
            if (!ObjectUtils.equals(user.getAvatar(), newAvatar)) {
                user.setAvatar(newAvatar);
                avatarUpdated = true;
            }
        }

        boolean userNameUpdated = false;
        // A null name means no change; only a name differing from the current one counts.
        if (username != null && !TextUtils.equals(user.name, username)) {
            user.name = username;
            userNameUpdated = true;
        }

        // Nothing is saved or sent when neither field changed. Otherwise only changed fields are
        // saved and sent: a new name alone gives saveUser(user, "name", null) and a UserInfoOut
        // carrying only the name.
        if (userNameUpdated || avatarUpdated) {
            app.getUserDao().saveUser(user,
                    userNameUpdated ? "name" : null,
                    avatarUpdated ? "avatar" : null);

            UserInfoOut.Builder builder = new UserInfoOut.Builder();
            if (userNameUpdated) {
                builder.setName(username);
            }
            if (avatarUpdated) {
                builder.setAvatar(ChatManager.avatarToData(newAvatarHolder.getValue()));
            }
            UserInfoOut response = builder.build();

            sync.setUserInfo(response);
        }
    }
}
