/*
 * Keeps a paged list of items and a load state machine, and reports each change to registered
 * observers. A subclass implements loadData, which must end with finishLoad. The first page
 * replaces the list, and later pages go in at the head, whose side depends on the reversed flag.
 * Lifecycle calls move the state between stopped, ready, loading, complete and destroyed.
 * saveState and restoreState turn items into Parcelables and back through a codec that a subclass
 * supplies.
 */
package com.sellerio.lib.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class ListLoader<TItem> {
    private final ListenerSet<DataObserver> observers = new ListenerSet<>();
    private List<TItem> items = new ArrayList<>();
    /**
     * Number of pages finished since the last reset; zero means the next finishLoad replaces the
     * list.
     */
    private int loadCount = 0;
    private boolean loadComplete = false;
    /**
     * True by default: pages are stored in reverse and new pages enter at index 0.
     */
    private boolean reversed = true;
    private LoadState state = LoadState.STOPPED;
    
    private PositionMapper positionMapper;

    public int getLoadCount() {
        return loadCount;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void addObserver(DataObserver observer) {
        observers.add(observer);
    }

    private void dispatch(ListenerSet.ListenerAction<DataObserver> action) {
        observers.dispatch(action);
    }

    public static enum LoadState {
        STOPPED,
        READY_TO_LOAD,
        LOADING,
        LOAD_ERROR,
        LOAD_COMPLETE,
        DESTROYED,
    }

    public LoadState getState() {
        return state;
    }

    /**
     * Observers hear onStateChanged only on a real change; setting the same state again is silent.
     */
    private void setState(LoadState newState) {
        if (state != newState) {
            final LoadState oldState = state;
            state = newState;
            dispatch(new ListenerSet.ListenerAction<DataObserver>() {
                @Override
                public void perform(DataObserver observer) {
                    observer.onStateChanged(oldState, newState);
                }
            });
        }
    }

    public void start() {
        // Only a stopped loader can start. A loader that already received its last page starts as
        // LOAD_COMPLETE rather than ready.
        Preconditions.checkState(state == LoadState.STOPPED);
        onStart();
        setState(loadComplete ? LoadState.LOAD_COMPLETE : LoadState.READY_TO_LOAD);
    }

    public void stop() {
        // Stopping twice, or after destroy, fails the state check. onStop runs before the state
        // changes, so the hook still sees the old state.
        Preconditions.checkState(state != LoadState.STOPPED);
        Preconditions.checkState(state != LoadState.DESTROYED);
        onStop();
        setState(LoadState.STOPPED);
    }

    public void restart() {
        Preconditions.checkState(state != LoadState.DESTROYED);
        
        // Stops first only when active, since stop rejects STOPPED and start requires it. After
        // start the state is ready or complete, which the load inside reset accepts.
        if (isActive()) {
            stop();
        }
        start();
        reset();
    }

    public void destroy() {
        Preconditions.checkState(!isDestroyed());
        if (isActive()) {
            stop();
        }
        onDestroy();
        setState(LoadState.DESTROYED);
    }

    public void reset() {
        // The current items stay until the first page replaces them.
        loadCount = 0;
        loadComplete = false;
        load();
    }

    /**
     * Loading while already LOADING, STOPPED or DESTROYED throws. Otherwise the state becomes
     * LOADING before loadData runs, so a finishLoad called synchronously from loadData still
     * passes its check.
     */
    public void load() {
        if (state == LoadState.READY_TO_LOAD || 
                state == LoadState.LOAD_COMPLETE || 
                state == LoadState.LOAD_ERROR) {
            setState(LoadState.LOADING);
            loadData();
        } else {
            throw new IllegalStateException("invalid state: " + state);
        }
    }

    protected void onStart() { }

    protected void onStop() { }

    protected void onDestroy() { }
    
    /**
     * Must fetch the next page and end with finishLoad, either directly or later; finishLoad
     * rejects calls when no load is in progress.
     */
    protected abstract void loadData();

    protected void finishLoad(Collection<TItem> newItems, boolean complete) {
        Preconditions.checkState(state == LoadState.LOADING);
        
        // An empty later page leaves the items untouched but still counts as a page and is reported.
        final int size = newItems.size();
        // With reversed true, a first page [a, b, c] is stored as [c, b, a]. A second page [d, e]
        // is inserted reversed at index 0, giving [e, d, c, b, a], and observers get
        // onPageLoaded(1, 2). An empty first page still replaces the list, which clears it.
        if (size > 0 || getLoadCount() == 0) {
            // the first page replaces the contents, later pages go to the head
            if (getLoadCount() == 0) {
                replaceItems(newItems);
            } else {
                insert(newItems, getHeadPosition(), reversed);
            }
        }
        
        loadCount++;
        loadComplete = complete;
        
        // The state change is reported before onPageLoaded, so observers already see the final
        // state when the page event arrives.
        setState(loadComplete ? LoadState.LOAD_COMPLETE : LoadState.READY_TO_LOAD);
        
        dispatch(new ListenerSet.ListenerAction<DataObserver>() {
            @Override
            public void perform(DataObserver observer) {
                observer.onPageLoaded(loadCount - 1, size);
            }
        });
    }

    public boolean isActive() {
        return state != LoadState.STOPPED && state != LoadState.DESTROYED;
    }

    public boolean isDestroyed() {
        return state == LoadState.DESTROYED;
    }

    public int getSize() {
        return items.size();
    }

    public PositionMapper getPositionMapper() {
        // Falls back to a new ExponentialBackoff on the first request if none was set;
        // setPositionMapper rejects null.
        if (positionMapper == null) {
            positionMapper = new ExponentialBackoff();
        }
        return positionMapper;
    }

    public void setPositionMapper(PositionMapper positionMapper) {
        this.positionMapper = Preconditions.checkNotNull(positionMapper);
    }

    public TItem getItem(int position) {
        return items.get(position);
    }
    
    public int getPrevPosition() {
        // For five items it returns 4 when reversed and 0 otherwise, and -1 for an empty list;
        // getNextPosition returns the opposite end.
        int size = getSize();
        if (size > 0) {
            if (reversed) {
                return size - 1;
            }
            return 0;
        }
        return -1;
    }

    public int getNextPosition() {
        int size = getSize();
        if (size > 0) {
            if (reversed) {
                return 0;
            }
            return size - 1;
        }
        return -1;
    }
    
    /**
     * Head is where later pages are inserted and tail is where add puts items. With reversed true
     * and five items, head is 0 and tail is 5; otherwise head is 5 and tail is 0.
     */
    public int getHeadPosition() {
        return reversed ? 0 : getSize();
    }
    
    public int getTailPosition() {
        return reversed ? getSize() : 0;
    }
    
    /**
     * Reads the item at getNextPosition, or returns null when the list is empty; getNextItem below
     * reads getPrevPosition the same way.
     */
    public TItem getPreviousItem() {
        int pos = getNextPosition();
        if (pos != -1) {
            return getItem(pos);
        }
        return null;
    }

    public TItem getNextItem() {
        int pos = getPrevPosition();
        if (pos != -1) {
            return getItem(pos);
        }
        return null;
    }
    
    public void add(Collection<TItem> newItems) {
        insert(newItems, getTailPosition(), reversed);
    }
    
    public void insert(Collection<TItem> newItems, int index, boolean reversed) {
        final int count = newItems.size();
        // An empty collection changes nothing and sends no event. Otherwise the block goes in at
        // index, reversed when asked, and an out-of-range index throws from List.addAll before any
        // event.
        if (count > 0) {
            items.addAll(index, reversed ? CollectionUtils.reversedCopy(newItems) : newItems);
            dispatch(new ListenerSet.ListenerAction<DataObserver>() {
                @Override
                public void perform(DataObserver observer) {
                    observer.onInserted(index, count);
                }
            });
        }
    }

    public void add(TItem item) {
        insert(item, getTailPosition());
    }

    public void insert(TItem item, int index) {
        items.add(index, item);
        dispatch(new ListenerSet.ListenerAction<DataObserver>() {
            @Override
            public void perform(DataObserver observer) {
                observer.onInserted(index, 1);
            }
        });
    }

    public TItem remove(int index) {
        final TItem item = items.remove(index);
        // The removed item is reported as a one-element list at its former index and is also
        // returned to the caller.
        final List<TItem> removed = Collections.singletonList(item);
        dispatch(new ListenerSet.ListenerAction<DataObserver>() {
            @Override
            public void perform(DataObserver observer) {
                observer.onRemoved(index, removed);
            }
        });
        return item;
    }

    public void replaceItems(Collection<TItem> newItems) {
        replaceItems(newItems, reversed);
    }
    
    public void replaceItems(Collection<TItem> newItems, boolean reversed) {
        final List<TItem> old = items;
        // The list is swapped for a new one rather than cleared, so observers receive the previous
        // list intact in onReplaced.
        items = new ArrayList<>(reversed ? CollectionUtils.reversedCopy(newItems) : newItems);
        dispatch(new ListenerSet.ListenerAction<DataObserver>() {
            @Override
            public void perform(DataObserver observer) {
                observer.onReplaced(old);
            }
        });
    }

    public void clear() {
        // Clearing an empty list sends nothing; otherwise all old items are reported as removed
        // from index 0.
        if (getSize() > 0) {
            final List<TItem> old = items;
            items = new ArrayList<>();
            dispatch(new ListenerSet.ListenerAction<DataObserver>() {
                @Override
                public void perform(DataObserver observer) {
                    observer.onRemoved(0, old);
                }
            });
        }
    }
    
    /**
     * Converts items to and from Parcelables. save turns the builder into a concrete SavedState,
     * and restore receives that state back after the items are decoded.
     */
    public static interface ItemCodec<TItem> {
        Parcelable encode(TItem item);
        TItem decode(Parcelable parcelable);
        SavedState save(SavedState.SavedStateBuilder builder);
        void restore(SavedState savedState);
    }
    
    public static abstract class SavedState implements Parcelable {
        public final int loadCount;
        public final List<Parcelable> items;

        public SavedState(SavedStateBuilder builder) {
            this.loadCount = builder.loadCount;
            this.items = Preconditions.checkNotNull(builder.items);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            // Writes loadCount and then the items; the Parcel constructor below must read them in
            // the same order.
            parcel.writeInt(loadCount);
            ParcelUtils.writeCollection(items, parcel, new ParcelUtils.ItemWriter<Parcelable>() {
                @Override
                public void write(Parcelable item, Parcel parcel) {
                    parcel.writeParcelable(item, flags);
                }
            });
        }

        protected SavedState(Parcel parcel) {
            loadCount = parcel.readInt();
            items = ParcelUtils.readList(parcel, new ParcelUtils.ItemReader<Parcelable>() {
                @Override
                public Parcelable read(Parcel parcel) {
                    // getClassLoader is called while the base constructor runs, before a
                    // subclass's own fields are set, so it should not rely on them.
                    return parcel.readParcelable(SavedState.this.getClassLoader());
                }
            });
        }

        protected abstract ClassLoader getClassLoader();
        
        public static class SavedStateBuilder {
            public final int loadCount;
            public final List<Parcelable> items;

            public SavedStateBuilder(int loadCount, List<Parcelable> items) {
                this.items = Preconditions.checkNotNull(items);
                this.loadCount = loadCount;
            }
        }
    }
    
    /**
     * Every callback is an empty default, so observers override only what they need.
     */
    public static abstract class DataObserver<TItem> {
        public void onInserted(int index, int count) { }
        public void onRemoved(int index, List<TItem> removed) { }
        public void onReplaced(List<TItem> old) { }
        public void onStateChanged(LoadState oldState, LoadState newState) { }
        public void onPageLoaded(int index, int size) { }
        public void onChanged() { }
    }

    public final SavedState saveState() {
        final ItemCodec<TItem> codec = createCodec();
        final int size = getSize();
        final List<Parcelable> serialized = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            serialized.add(codec.encode(getItem(i)));
        }
        // Items are encoded in list order, so restoreState rebuilds them at the same positions.
        return codec.save(new SavedState.SavedStateBuilder(loadCount, serialized));
    }
    
    public final void restoreState(SavedState savedState) {
        final LoadState currentState = getState();
        // Restore only fits a fresh loader: stopped or ready, with no page loaded yet. Afterwards
        // loadCount matches the saved one, so the next finishLoad inserts at the head instead of
        // replacing.
        Preconditions.checkState(currentState == LoadState.STOPPED || 
                currentState == LoadState.READY_TO_LOAD);
        Preconditions.checkState(getLoadCount() == 0);
        
        loadCount = savedState.loadCount;
        
        final ItemCodec<TItem> codec = createCodec();
        items = CollectionUtils.map(savedState.items, new Converter<Parcelable, TItem>() {
            @Override
            public TItem convert(Parcelable source) {
                return codec.decode(source);
            }
        });
        
        codec.restore(savedState);
        
        // The whole list is replaced without onReplaced, so observers get onChanged instead.
        dispatch(new ListenerSet.ListenerAction<ListLoader.DataObserver>() {
            @Override
            public void perform(DataObserver observer) {
                observer.onChanged();
            }
        });
    }
    
    protected ItemCodec<TItem> createCodec() {
        // Subclasses must override this for saveState and restoreState to work; the default
        // throws.
        throw new UnsupportedOperationException("not implemented");
    }
}
