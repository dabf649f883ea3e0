/*
 * Hands out one ReentrantLock per conversation id and one per member id, creating each lazily on
 * first request and returning the same instance on later calls. Both getters are synchronized on
 * the registry, so threads asking for the same id get the same lock.
 */
package com.sellerio.lib.task;

import android.support.v4.util.LongSparseArray;

import java.util.concurrent.locks.ReentrantLock;

public class LockRegistry {
    private final LongSparseArray<ReentrantLock> conversationLocks = new LongSparseArray<>();
    private final LongSparseArray<ReentrantLock> memberLocks = new LongSparseArray<>();

    public synchronized ReentrantLock getConversationLock(long conversationId) {
        ReentrantLock lock = conversationLocks.get(conversationId);
        if (lock == null) {
            lock = new ReentrantLock();
            conversationLocks.put(conversationId, lock);
        }

        return lock;
    }

    public synchronized ReentrantLock getMemberLock(long memberId) {
        ReentrantLock lock = memberLocks.get(memberId);
        if (lock == null) {
            lock = new ReentrantLock();
            memberLocks.put(memberId, lock);
        }

        return lock;
    }
}
