/*
 * Keeps a list whose additions and removals can be held back while a batch is open, so the backing
 * items list is not changed during that time, for example while it is being iterated. beginBatch
 * and endBatch nest as a depth counter; while the depth is above zero, add and remove record
 * PendingAddition or PendingRemoval entries instead of touching items, and the endBatch that
 * brings the depth back to zero replays them in order through add and remove. An add and a remove
 * of the same item reference within a batch cancel each other, so the queue holds at most one
 * entry per reference.
 */
package com.sellerio.lib.util;

import java.util.ArrayList;
import java.util.Iterator;

public class DeferredList<T> implements Iterable<T> {
    public DeferredList() {
        items = new ArrayList<>();
    }

    private final ArrayList<T> items;
    private int batchDepth;
    private ArrayList<PendingChange<T>> pendingChanges;

    public void beginBatch() {
        ++batchDepth;
    }

    public void endBatch() {
        // An unmatched endBatch throws instead of driving the depth below zero.
        if(batchDepth == 0) {
            throw new IllegalStateException("begin must be called before end.");
        }

        --batchDepth;

        // Replay happens only when the outermost batch closes; since the depth is already zero,
        // each apply reaches items directly instead of being queued again.
        if(batchDepth == 0 && pendingChanges != null) {
            for(PendingChange<T> pendingChange : pendingChanges) {
                pendingChange.apply(this);
            }

            // The queue is cleared rather than dropped, so later batches reuse it.
            pendingChanges.clear();
        }
    }

    @Override
    public Iterator<T> iterator() {
        // Walks items only, so changes queued in an open batch are not seen until it closes.
        return items.iterator();
    }

    public int size() {
        // Cannot answer while changes are queued and throws; after the outermost endBatch has
        // replayed them it works again.
        if(pendingChanges != null && !pendingChanges.isEmpty()) {
            throw new UnsupportedOperationException("not implemented");
        }

        return items.size();
    }

    public boolean contains(T item) {
        if(pendingChanges != null && !pendingChanges.isEmpty()) {
            // With changes queued, the answer merges both: a stored item counts unless a removal
            // is queued for it, an absent one counts only if an addition is queued. Queue lookups
            // compare by reference, while items.contains uses equals.
            if(items.contains(item)) {
                for(PendingChange<T> pendingChange : pendingChanges) {
                    if(pendingChange instanceof PendingRemoval && ((PendingRemoval)pendingChange).getItem() == item) {
                        return false;
                    }
                }

                return true;
            } else {
                for(PendingChange<T> pendingChange : pendingChanges) {
                    if(pendingChange instanceof PendingAddition && ((PendingAddition)pendingChange).getItem() == item) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return items.contains(item);
        }
    }

    public void add(T item) {
        if(batchDepth == 0) {
            // Outside a batch duplicates are kept, since items is a plain ArrayList.
            items.add(item);
        } else {
            if (pendingChanges == null) {
                pendingChanges = new ArrayList<>();
            } else {
                Iterator<PendingChange<T>> iterator = pendingChanges.iterator();

                while (iterator.hasNext()) {
                    PendingChange<T> pendingChange = iterator.next();
                    // An addition already queued for the same reference makes this call a no-op; a
                    // queued removal is dropped instead of queuing an addition. Example: remove(x)
                    // then add(x) in one batch leaves items unchanged.
                    if(pendingChange instanceof PendingAddition) {
                        if(((PendingAddition) pendingChange).getItem() == item) {
                            return;
                        }
                    } else if(pendingChange instanceof PendingRemoval) {
                        if(((PendingRemoval) pendingChange).getItem() == item) {
                            iterator.remove();
                            return;
                        }
                    }
                }
            }

            PendingChange<T> pendingChange = new PendingAddition<>(item);
            pendingChanges.add(pendingChange);
        }
    }

    public void remove(T item) {
        if(batchDepth == 0) {
            // ArrayList.remove deletes only the first equal element and ignores an absent one.
            items.remove(item);
        } else {
            if (pendingChanges == null) {
                pendingChanges = new ArrayList<>();
            } else {
                Iterator<PendingChange<T>> iterator = pendingChanges.iterator();

                while (iterator.hasNext()) {
                    PendingChange<T> pendingChange = iterator.next();
                    // Mirror of add: a queued addition is cancelled by this removal, and a second
                    // removal of the same reference is ignored.
                    if(pendingChange instanceof PendingAddition) {
                        if(((PendingAddition) pendingChange).getItem() == item) {
                            iterator.remove();
                            return;
                        }
                    } else if(pendingChange instanceof PendingRemoval) {
                        if(((PendingRemoval) pendingChange).getItem() == item) {
                            return;
                        }
                    }
                }
            }

            PendingChange<T> pendingChange = new PendingRemoval<>(item);
            pendingChanges.add(pendingChange);
        }
    }

    private interface PendingChange<T> {
        void apply(DeferredList<T> target);
    }

    private static class PendingAddition<T> implements PendingChange<T> {
        private final T item;

        public PendingAddition(T item) {
            this.item = item;
        }

        public T getItem() {
            return item;
        }

        @Override
        public void apply(DeferredList<T> target) {
            target.add(item);
        }
    }

    private static class PendingRemoval<T> implements PendingChange<T> {
        private final T item;

        public PendingRemoval(T item) {
            this.item = item;
        }

        public T getItem() {
            return item;
        }

        @Override
        public void apply(DeferredList<T> target) {
            target.remove(item);
        }
    }
}
