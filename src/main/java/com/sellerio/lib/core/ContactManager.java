package com.sellerio.lib.core;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.data.model.ChatFlag;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.data.model.UserDao;
import com.sellerio.lib.error.UserException;
import com.sellerio.lib.model.ContactHolder;
import com.sellerio.lib.model.KeyHolder;
import com.sellerio.lib.model.NamedAddressRequest;
import com.sellerio.lib.model.NamedDataHolder;
import com.sellerio.lib.model.PairedStatusRequest;
import com.sellerio.lib.model.TokenHolder;
import com.sellerio.lib.task.JobKeys;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Tasks;
import com.sellerio.sdk.backend.ContactCustomizations;
import com.sellerio.sdk.backend.ContactData;
import com.sellerio.sdk.backend.exception.RequestException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * The user's contact list: adds contacts through AddContactJob and completes the caller's task
 * with the job's outcome, renames and deletes contacts on the server and in the store, and keeps
 * the contacts' online state as the server reports it: from its contact list as a session starts,
 * then from each change it pushes.
 */
public class ContactManager implements ContactSyncer {
    private final Map<String, ChatFlag> online = new ConcurrentHashMap<>();
    private final Map<String, TaskCompletionSource<User>> pendingAdds = new ConcurrentHashMap<>();

    public ContactManager(EventBus eventBus) {
        eventBus.register(this);
    }

    public boolean hasContact(String jid) {
        return CoreManager.getInstance().getContactDao().findByJid(jid) != null;
    }

    public boolean isOnline(String jid) {
        ChatFlag status = online.get(jid);
        return status != null && status.isEnabled();
    }

    /**
     * Queues the add request; the task ends with the stored contact or with the request's
     * UserException (USER_ALREADY_EXISTS for a contact already in the list). A positive timeout
     * fails it with a TimeoutException when no answer came by then (the request itself stays
     * queued).
     */
    public Task<User> addContact(final String jid, long timeoutMillis) {
        final TaskCompletionSource<User> source = new TaskCompletionSource<>();
        TaskCompletionSource<User> existing = pendingAdds.putIfAbsent(jid, source);
        if (existing != null) {
            return existing.getTask();
        }
        final CoreManager core = CoreManager.getInstance();
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A contact already in the list is refused; the job would end without an answer.
                if (hasContact(jid)) {
                    pendingAdds.remove(jid, source);
                    source.trySetError(new UserException(UserException.ErrorType.USER_ALREADY_EXISTS));
                } else {
                    core.getJobManager().addContact(JobKeys.contactKey(jid), jid);
                }
            }
        });
        if (timeoutMillis > 0) {
            MainThread.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingAdds.remove(jid, source)) {
                        source.trySetError(new TimeoutException());
                    }
                }
            }, timeoutMillis);
        }
        return source.getTask();
    }

    public Task<Void> updateContact(final String jid, final String name, final Avatar avatar) {
        final CoreManager core = CoreManager.getInstance();
        return Tasks.runCallable(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ContactCustomizations customization = new ContactCustomizations.Builder(jid)
                        .setDisplayName(name)
                        .setAvatar(ChatManager.avatarToData(avatar))
                        .build();
                core.getChatManager().customizeContacts(Collections.singleton(customization));
                UserDao users = core.getUserDao();
                User user = users.findOrCreate(jid, name);
                user.name = name;
                user.setAvatar(avatar);
                users.updateColumns(user, "name", "avatar");
                return null;
            }
        });
    }

    public Task<Void> updateContactAvatar(String jid, String name, Avatar avatar) {
        return updateContact(jid, name, avatar);
    }

    public Task<Void> deleteContact(final String jid) {
        final CoreManager core = CoreManager.getInstance();
        return Tasks.runCallable(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The contact list hears the outcome on the bus: KeyHolder when deleted, TokenHolder
                // when the delete failed.
                try {
                    core.getChatManager().deleteContacts(Collections.singleton(jid));
                    core.getContactDao().deleteByJid(jid);
                } catch (Exception e) {
                    MainThread.postEvent(new TokenHolder(jid));
                    throw e;
                }
                MainThread.postEvent(new KeyHolder(jid));
                return null;
            }
        });
    }

    @Subscribe
    public void onEvent(final ContactHolder event) {
        final ContactData contact = event.getContact();
        final String jid = contact.getUserId();
        final CoreManager core = CoreManager.getInstance();
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                User user = core.getUserDao().findOrCreate(jid, contact.getName());
                if (!hasContact(jid)) {
                    core.getContactDao().addContact(jid, "normal");
                }
                TaskCompletionSource<User> source = pendingAdds.remove(jid);
                if (source != null) {
                    source.trySetResult(user);
                }
                // The server tells the added contact's presence with it.
                MainThread.postEvent(new NamedDataHolder(jid, ChatManager.presenceToStatus(contact.getPresence())));
            }
        });
    }

    @Subscribe
    public void onEvent(NamedAddressRequest event) {
        TaskCompletionSource<User> source = pendingAdds.remove(event.getName());
        if (source != null) {
            source.trySetError(event.getError());
        }
    }

    /**
     * Takes each contact's presence from the server's contact list (ServerCallTask runs it as a
     * session starts).
     */
    @Override
    public void sync() throws RequestException {
        for (ContactData contact : CoreManager.getInstance().getChatManager().getContactList()) {
            MainThread.postEvent(new NamedDataHolder(contact.getUserId(), ChatManager.presenceToStatus(contact.getPresence())));
        }
    }

    /**
     * Stores the contact's presence and tells the views that show it, with the old and the new
     * status.
     */
    @Subscribe
    public void onEvent(NamedDataHolder event) {
        ChatFlag old = online.put(event.getName(), event.getValue());
        MainThread.postEvent(new PairedStatusRequest(event.getName(), old, event.getValue()));
    }
}
