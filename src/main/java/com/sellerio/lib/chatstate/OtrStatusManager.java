/*
 * Keeps each chat's OTR session status in step with its members' secure sessions, and handles chat
 * creation, chat keys and group hidden flags. Chats are cached by id in a concurrent map, loaded
 * on demand and cleared on EmptyRecordF. TripleRequest events either raise a chat's status
 * directly or recompute it from all members, under a lock on the Chat object. Each change is
 * persisted with a FileChannelRequest posted off the main thread. Key updates are written to the
 * database, announced as TimestampedLabel, then copied into the cached chat.
 */
package com.sellerio.lib.chatstate;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.error.StorageException;
import com.sellerio.lib.model.DocumentFileRequest;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.model.TimestampedLabel;
import com.sellerio.lib.model.TripleRequest;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OtrStatusManager {
    /**
     * Shared by event handlers that may run on different threads; the Chat objects in it are
     * changed in place and also serve as locks.
     */
    private final Map<Long, Chat> chatCache = new ConcurrentHashMap<>();
    private final CoreManager core;

    public OtrStatusManager(CoreManager core, EventBus eventBus) {
        this.core = Preconditions.checkNotNull(core);
        eventBus.register(this);
    }

    public Chat findOrCreateChat(long contactId) {
        Chat contact;

        ChatDao chatDao = core.getChatDao();
        contact = chatDao.findByUserId(contactId);

        // ChatBuilder.build asserts it is off the main thread, so a missing chat can only be
        // created here on a worker thread.
        if (contact == null) {
            try {
                contact = new ChatBuilder()
                        .setUserId(contactId)
                        .build();
            } catch (StorageException re) {
                // If the insert fails, the chat is read again by user id instead of passing the
                // error on.
                contact = chatDao.getByUserId(contactId);
            }
        }

        return contact;
    }

    public Chat getCached(long contactId) {
        return chatCache.get(contactId);
    }

    public Chat getOrLoad(long contactId) {
        Chat contact = getCached(contactId);
        if (contact == null) {
            // Loads through the shared core's DAO and caches the result under the requested id.
            contact = CoreManager.getInstance().getChatDao().getById(contactId);
            chatCache.put(contactId, contact);
        }
        return contact;
    }

    public void updateKey(long contactId, String key) {
        MainThread.assertNotMainThread();
        CoreManager core = CoreManager.getInstance();
        // The event is posted only when the DAO reports the key was updated;
        // onEvent(TimestampedLabel) then copies the key into the cached chat.
        if (core.getChatDao().updateKey(contactId, key)) {
            core.getEventBus().post(new TimestampedLabel(contactId, key));
        }
    }

    public void setGroupFlag(final long groupId, final boolean hidden) {
        final Group group = core.getGroupLoader().findById(groupId);
        if (group != null) {
            applyGroupFlag(group, hidden);
        }
    }

    /**
     * Nothing happens unless the flag actually changes. When a group is hidden (left), its chat must
     * exist; its members are removed and a request is posted that switches its chat off.
     */
    public void applyGroupFlag(final Group group, final boolean hidden) {
        MainThread.assertNotMainThread();
        // The in-memory flag changes before setActive is called, and the chat steps run only when
        // setActive returns true and the group is being hidden.
        if (group.active == hidden) {
            group.active = !hidden;
            if (core.getGroupLoader().setActive(group, !hidden) && hidden) {
                final Chat chat = Preconditions.checkNotNull(core.getChatDao().findByKey(group.chatKey));
                core.getChatMemberDao().countByChatId(chat.id);
                MainThread.postEvent(new DocumentFileRequest(chat));
            }
        }
    }

    @Subscribe
    public void onEvent(TripleRequest event) {
        // first is the member, second its current state, third its previous state.
        String jid = event.first().getPeerId();
        List<ChatMember> members = core.getChatMemberDao().findByGuid(jid);
        // A member may belong to several chats, so every chat that contains the peer is updated.
        for (long contactId : ChatMember.collectChatIds(members)) {
            Chat otrContact = getOrLoad(contactId);
            SessionState previousState = event.third();
            SessionState currentState = event.second();

            // When the member's state dropped, the chat is recomputed from all its members.
            // Otherwise the chat is raised to the member's current state if it currently ranks
            // lower.
            if (statusRank(previousState) > statusRank(currentState)) {
                // recompute the chat status from the states of its members
                applyMembersStatus(otrContact.id, core.getChatMemberDao().findByChatId(contactId));
            } else {
                // Locking the chat serializes this read-compare-write with applyMembersStatus on
                // the same object. Example: a chat at HANDSHAKE (rank 1) with a member turning
                // ACTIVE (rank 2) is raised to ACTIVE, while a member turning HANDSHAKE leaves it
                // unchanged.
                synchronized (otrContact) {
                    SessionState contactState = otrContact.getOtrStatus();
                    if (statusRank(currentState) > statusRank(contactState)) {
                        applyOtrStatus(otrContact, currentState);
                    }
                }
            }
        }
    }

    private void applyMembersStatus(long contactId, Collection<ChatMember> members) {
        MainThread.assertNotMainThread();
        // The chat must already be in the cache; a missing entry throws.
        Chat chat = Preconditions.checkNotNull(getCached(contactId));
        synchronized (chat) {
            // Starting at INACTIVE means a chat with no members, or with only inactive ones,
            // becomes INACTIVE. Otherwise the highest-ranked member wins: members at INACTIVE,
            // HANDSHAKE and ACTIVE give ACTIVE.
            SessionState bestStatus = SessionState.INACTIVE;
            for (ChatMember m : members) {
                SessionState memberStatus = core.getSecureSessions().getOrCreateSession(m.guid).getState();
                if (statusRank(memberStatus) > statusRank(bestStatus)) {
                    bestStatus = memberStatus;
                }
            }

            applyOtrStatus(chat, bestStatus);
        }
    }

    private void applyOtrStatus(final Chat chat, final SessionState status) {
        final SessionState previousStatus = chat.getOtrStatus();
        // When the status is unchanged, nothing is written or posted.
        if (previousStatus != status) {
            chat.setOtrStatus(status);
            // Moving from ACTIVE to any other status records the time the secure session was
            // reset.
            if (previousStatus == SessionState.ACTIVE) {
                chat.otrResetTime = System.currentTimeMillis();
            }
            // The in-memory chat changes at once. Persisting only the two columns, and announcing
            // the previous status, run on the executor off the main thread.
            MainThread.runOffMainThread(core.getExecutor(), new Runnable() {
                @Override
                public void run() {
                    CoreManager.getInstance().getChatDao().updateColumns(chat, "otr_status", "otr_reset_time");
                    core.getEventBus().post(new FileChannelRequest(chat, previousStatus));
                }
            });
        }
    }

    @Subscribe
    public void onEvent(final TimestampedLabel event) {
        long contactId = event.getTimestamp();
        Chat chat = getCached(contactId);
        if (chat != null) {
            String key = event.getLabel();
            // A chat must keep either a user id or a key, so a chat without a user cannot have its
            // key cleared.
            Preconditions.checkState(chat.userId != null || key != null);
            chat.key = key;
        }
    }

    @Subscribe
    public void onEvent(EmptyRecordF event) {
        chatCache.clear();
    }

    /**
     * Orders statuses for comparison as null -1, INACTIVE 0, HANDSHAKE 1 and ACTIVE 2; any other
     * value throws.
     */
    private static int statusRank(SessionState status) {
        if (status == null) {
            return -1;
        }
        switch (status) {
            case INACTIVE:
                return 0;
            case HANDSHAKE:
                return 1;
            case ACTIVE:
                return 2;
            default:
                throw new IllegalArgumentException("unsupported status" + status);
        }
    }
}
