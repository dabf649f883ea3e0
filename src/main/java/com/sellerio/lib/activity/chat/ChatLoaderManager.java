/*
 * Runs one-shot cursor queries for one chat's messages through the platform LoaderManager under
 * three loader ids: primary for a first page or for everything after a timestamp, secondary for an
 * older page before a timestamp, and updates for messages after a timestamp. Each public load
 * method packs its parameters into a Bundle, onCreateLoader turns them into a FilteredCursorLoader
 * from the MessageStore, and onLoadFinished routes the cursor by id to a handler. Each handler
 * destroys its loader while keeping the cursor open and then hands the cursor to the
 * CursorCallback. Primary and secondary loads must not overlap; checkState guards enforce this, so
 * a new page can start only after the previous one was delivered or cancelLoaders ran.
 */
package com.sellerio.lib.activity.chat;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.sellerio.lib.R;
import com.sellerio.lib.androidex.CursorTransformer;
import com.sellerio.lib.androidex.FilteredCursorLoader;
import com.sellerio.lib.androidex.KeepOpenCursor;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.sdk.utils.Preconditions;

public class ChatLoaderManager implements LoaderManager.LoaderCallbacks {

    private final long chatId;
    private final CursorCallback callback;
    private final MessageStore dataSource;
    private final LoaderManager loaderManager;

    public static interface CursorCallback {
        void onPage(Cursor cursor);

        void onPageLoaded(Cursor cursor, boolean lastPage);
    }

    public ChatLoaderManager(long chatId, CursorCallback callback, LoaderManager loaderManager) {
        this.chatId = Preconditions.checkNotNull(chatId);
        this.callback = Preconditions.checkNotNull(callback);
        this.loaderManager = Preconditions.checkNotNull(loaderManager);
        this.dataSource = CoreManager.getInstance().getMessageStore();
    }

    /**
     * Starts the primary loader limited to pageSize rows with no date bounds.
     */
    public void loadPage(int pageSize) {
        Bundle args = new Bundle();
        args.putInt("page_size", pageSize);
        startLoader(args);
    }

    /**
     * Starts the primary loader with only an after-date; createPrimaryLoader then passes a limit
     * of 0.
     */
    public void loadAfter(long ts) {
        Bundle args = new Bundle();
        args.putLong("after_date", ts);
        startLoader(args);
    }

    /**
     * initLoader reuses an existing loader with the same id and ignores the new args, so both ids
     * must be free first; the handlers destroy their loader on delivery, which frees the id for
     * the next page.
     */
    private void startLoader(Bundle args) {
        Preconditions.checkState(primaryLoader() == null);
        Preconditions.checkState(secondaryLoader() == null);
        loaderManager.initLoader(R.id.sf__loader_primary, args, this);
    }

    /**
     * Uses the secondary id with a page size and an upper date bound, passing 0 for the
     * after-date.
     */
    public void loadBefore(long ts, int pageSize) {
        Preconditions.checkState(primaryLoader() == null);
        Preconditions.checkState(secondaryLoader() == null);
        Bundle args = new Bundle();
        args.putInt("page_size", pageSize);
        args.putLong("before_date", ts);
        loaderManager.initLoader(R.id.sf__loader_secondary, args, this);
    }

    /**
     * Frees all three ids so the checkState guards pass on the next load and no result arrives for
     * a destroyed loader.
     */
    public void cancelLoaders() {
        loaderManager.destroyLoader(R.id.sf__loader_primary);
        loaderManager.destroyLoader(R.id.sf__loader_secondary);
        loaderManager.destroyLoader(R.id.sf__loader_updates);
    }

    /**
     * Only the primary loader blocks this, so it may run beside a secondary load; if an updates
     * loader already exists and is started, the call is dropped and the earlier timestamp stays in
     * effect.
     */
    public void loadUpdatesAfter(long ts) {
        Preconditions.checkState(primaryLoader() == null);
        FilteredCursorLoader loader = updatesLoader();
        if (loader == null || !loader.isStarted()) {
            Bundle args = new Bundle();
            args.putLong("after_date", ts);
            loaderManager.initLoader(R.id.sf__loader_updates, args, this);
        }
    }

    /**
     * True from initLoader until handleUpdates or cancelLoaders destroys the updates loader.
     */
    public boolean isUpdating() {
        return updatesLoader() != null;
    }

    // Callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // LoaderManager calls this only when initLoader finds no loader under the id; an id other
        // than the three in use throws.
        CursorLoader loader;
        if (id == R.id.sf__loader_primary) {
            loader = createPrimaryLoader(args);
        } else if (id == R.id.sf__loader_secondary) {
            loader = createSecondaryLoader(args);
        } else if (id == R.id.sf__loader_updates) {
            loader = createUpdatesLoader(args);
        } else {
            throw new IllegalArgumentException("unknown loader id");
        }
        return loader;
    }

    private CursorLoader createUpdatesLoader(Bundle args) {
        long afterDate = args.getLong("after_date");
        FilteredCursorLoader loader = dataSource.createMessageLoader(chatId, 0, 0,
                afterDate);
        loader.setContentChangeEnabled(false);
        loader.setTransformer(new CursorTransformer.DefaultCursorTransformer());
        return loader;
    }

    private CursorLoader createPrimaryLoader(Bundle args) {
        // A nonzero after-date forces the limit to 0 and ignores page_size; for example
        // loadPage(20) yields createMessageLoader(chatId, 20, 0, 0) and loadAfter(1500) yields
        // createMessageLoader(chatId, 0, 0, 1500).
        long afterDate = args.getLong("after_date", 0);
        int pageSize = afterDate == 0 ? args.getInt("page_size") : 0;
        FilteredCursorLoader loader = dataSource.createMessageLoader(chatId, pageSize, 0,
                afterDate);
        loader.setContentChangeEnabled(false);
        loader.setTransformer(new CursorTransformer.DefaultCursorTransformer());
        return loader;
    }

    private CursorLoader createSecondaryLoader(Bundle args) {
        int pageSize = args.getInt("page_size");
        long beforeDate = args.getLong("before_date");
        FilteredCursorLoader loader = dataSource.createMessageLoader(chatId,
                pageSize, beforeDate, 0);
        loader.setContentChangeEnabled(false);
        loader.setTransformer(new CursorTransformer.DefaultCursorTransformer());
        return loader;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks interface is used raw, so the result arrives as Object and is cast back to
        // Cursor.
        dispatchLoaded(loader, (Cursor) data);
    }

    /**
     * Public so the routing can be driven directly; results for other ids are ignored, and the
     * casts assume loaders from createMessageLoader delivering KeepOpenCursor data.
     */
    public void dispatchLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.id.sf__loader_primary) {
            handlePrimary((FilteredCursorLoader) loader, (KeepOpenCursor) data);
        } else if (loader.getId() == R.id.sf__loader_secondary) {
            handleSecondary((FilteredCursorLoader) loader, (KeepOpenCursor) data);
        } else if (loader.getId() == R.id.sf__loader_updates) {
            handleUpdates((KeepOpenCursor) data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void handleUpdates(KeepOpenCursor data) {
        // Destroying a CursorLoader closes its cursor, so the keep-open flag is raised around
        // destroyLoader and the callback receives a live cursor whose closing is now its own job.
        data.setKeepOpen(true);
        loaderManager.destroyLoader(R.id.sf__loader_updates);
        data.setKeepOpen(false);
        callback.onPage(data);
    }

    private void handlePrimary(FilteredCursorLoader loader, KeepOpenCursor data) {
        data.setKeepOpen(true);
        loaderManager.destroyLoader(R.id.sf__loader_primary);
        data.setKeepOpen(false);
        // A page is the last when it returned fewer rows than the limit; for example 13 rows
        // against a limit of 20 gives true, while exactly 20 rows gives false and another page is
        // tried.
        int pageSize = loader.getLimit();
        boolean lastPage = data.getCount() < pageSize;
        callback.onPageLoaded(data, lastPage);
    }

    private void handleSecondary(FilteredCursorLoader loader, KeepOpenCursor data) {
        data.setKeepOpen(true);
        loaderManager.destroyLoader(R.id.sf__loader_secondary);
        data.setKeepOpen(false);
        boolean lastPage = data.getCount() < loader.getLimit();
        callback.onPageLoaded(data, lastPage);
    }

    // implementation

    private FilteredCursorLoader primaryLoader() {
        // getLoader returns null when no loader is registered under the id, which is what the
        // checkState guards test.
        return (FilteredCursorLoader) loaderManager.<Cursor>getLoader(R.id.sf__loader_primary);
    }

    private FilteredCursorLoader secondaryLoader() {
        return (FilteredCursorLoader) loaderManager.<Cursor>getLoader(R.id.sf__loader_secondary);
    }

    private FilteredCursorLoader updatesLoader() {
        return (FilteredCursorLoader) loaderManager.<Cursor>getLoader(R.id.sf__loader_updates);
    }

}
