package com.sellerio.lib.androidex;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Extends <code>CursorRecyclerAdapter</code> to support organizing the items by sections.
 *
 * @param <TSection>
 */
public abstract class SectionedCursorAdapter<TSection> extends CursorRecyclerAdapter implements SectionIndexer {
    private final LayoutInflater mInflater;
    private final SectionIndex mSectionCache = new SectionIndex();
    private final int mSectionLayoutId;
    private final int mItemLayoutId;
    /**
     * Only full onChanged notifications drop the section map. Item-range notifications leave it as
     * is.
     */
    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (getCursor() != null) {
                mSectionCache.invalidate();
            }
        }
    };

    protected SectionedCursorAdapter(Context context, int sectionLayoutId, int itemLayoutId) {
        mInflater = LayoutInflater.from(context);
        this.mSectionLayoutId = sectionLayoutId;
        this.mItemLayoutId = itemLayoutId;

        registerAdapterDataObserver(mDataObserver);
    }

    /**
     * Make it report the real number of items.
     */
    @Override
    public int getItemCount() {
        // Headers plus cursor rows: 3 sections over 10 rows give 13.
        return mSectionCache.getSectionMap().size() + super.getItemCount();
    }

    /**
     * If the Cursor is null or if the sections cannot be formed, returns an empty list of
     * sections.
     */
    private SortedMap<Integer, TSection> buildSections() {
        Cursor cursor = getCursor();

        SortedMap<Integer, TSection> sections;

        if (cursor != null) {
            // Rewinds to before the first row so the moveToNext() loop in computeSections starts
            // at row 0.
            cursor.moveToPosition(-1);

            try {
                sections = computeSections(cursor);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // The failing cursor is dropped and the adapter shows nothing.
                swapCursor(null);
                sections = new TreeMap<Integer, TSection>();
            }
        } else {
            sections = new TreeMap<Integer, TSection>();
        }

        return sections;
    }

    /**
     * Subclasses should use this to process the Cursor an create sections. It's called by
     * the default implementation of {@link #buildSections()}.
     *
     * @param cursor the Cursor for which to build the sections; will not be null
     * @return the sections
     * @throws IllegalStateException When the cursor could not be processed without errors
     */
    protected SortedMap<Integer, TSection> computeSections(Cursor cursor) throws IllegalStateException {
        // Keys are adapter positions of headers: headers placed so far plus the cursor row. Rows
        // in sections A,A,B,C give keys 0, 3 and 5, laid out as header A, row0, row1, header B,
        // row2, header C, row3. A value seen earlier gets no second header, even if rows of other
        // sections come between.
        TreeMap<Integer, TSection> sections = new TreeMap<Integer, TSection>();

        int cursorPostion = 0;
        while (cursor.moveToNext()) {
            TSection section = getSectionValue(cursor);

            // Throws if getSectionValue moved the cursor.
            if (cursor.getPosition() != cursorPostion) {
                throw new IllegalStateException();
            }

            if (!sections.containsValue(section)) {
                sections.put(sections.size() + cursorPostion, section);
            }

            cursorPostion++;
        }

        return sections;
    }

    /**
     * Gets the ID of the item the <em>cursor</em> is currently at.
     * <p/>
     * This implementation reads the <code>_id</code> column and returns -1 if there is none.
     *
     * @param cursor The current cursor
     */
    protected long getCursorId(Cursor cursor) {
        int idColumn = cursor.getColumnIndex("_id");
        // getColumnIndex returns -1 when there is no _id column.
        return idColumn >= 0 ? cursor.getLong(idColumn) : RecyclerView.NO_ID;
    }

    /**
     * Gets the stable ID of the item at <em>position</em>.
     * <p/>
     * Section headers are assigned an ID equal to the <em>position</em> argument's negation.
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            // A header at position 3 gets ID -3. The ID changes whenever headers move.
            return -position;
        } else {
            Cursor cursor = getCursor();

            // moveToPosition returns false out of range, giving NO_ID.
            return cursor != null && cursor.moveToPosition(getCursorPosition(position))
                    ? getCursorId(cursor)
                    : RecyclerView.NO_ID;
        }
    }

    public boolean isSection(int position) {
        return mSectionCache.getSectionMap().containsKey(position);
    }

    /**
     * With no sections, positions map one to one. Headers map to -1. Other rows subtract the
     * headers up to their own: with keys 0,3,5, position 4 maps to 4 - (1 + 1) = 2.
     */
    public int getCursorPosition(int position) {
        int value;
        if (mSectionCache.getSectionMap().size() == 0) {
            value = position;
        } else {
            if (isSection(position)) {
                value = -1;
            } else {
                int sectionIndex = getSectionIndex(position);

                // Applies only when the first header key is above 0, which an overridden
                // computeSections can produce. Those rows map straight through.
                if (isBeforeFirstSection(position, sectionIndex)) {
                    value = position;
                } else {
                    value = position - (sectionIndex + 1);
                }
            }
        }
        return value;
    }

    /**
     * Counts header keys below position. A header returns that count; a row returns it minus one,
     * floored at 0. With keys 0,3,5: position 3 gives 1, 4 gives 1, 6 gives 2.
     */
    public int getSectionIndex(int position) {
        int sectionIndex = 0;
        boolean isSection = false;
        for (Integer key : mSectionCache.getSectionMap().keySet()) {
            if (position > key) {
                sectionIndex++;
            } else if (position == key) {
                isSection = true;
                break;
            } else {
                break;
            }
        }

        if (!isSection) {
            sectionIndex = Math.max(sectionIndex - 1, 0);
        }

        return sectionIndex;
    }

    private boolean isBeforeFirstSection(int position, int sectionIndex) {
        SortedMap<Integer, TSection> sections = mSectionCache.getSectionMap();
        return sectionIndex == 0
                && sections.size() > 0
                && position < sections.firstKey();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder depends on these two values: 0 for headers and 1 for rows.
        return isSection(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View sectionView = mInflater.inflate(mSectionLayoutId, parent, false);
            return createSectionViewHolder(sectionView);
        } else if (viewType == 1) {
            View cursorView = mInflater.inflate(mItemLayoutId, parent, false);
            return createCursorViewHolder(cursorView);
        } else {
            throw new IllegalArgumentException("unsupported view type");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, so the create methods must return the matching holder
        // types.
        if (holder instanceof SectionViewHolder) {
            TSection section = mSectionCache.getSectionMap().get(position);
            ((SectionViewHolder<TSection>) holder).bindSection(section);
        } else if (holder instanceof CursorViewHolder) {
            int cursorPosition = getCursorPosition(position);
            Cursor cursor = moveCursorTo(cursorPosition);

            // If no cursor comes back, the holder keeps whatever it showed before.
            if (cursor != null) {
                ((CursorViewHolder) holder).bindCursor(cursor);
            }
        } else {
            throw new IllegalArgumentException("unsupported view holder type");
        }
    }

    @Override
    public int getPositionForSection(int section) {
        List<Integer> sectionStarts = mSectionCache.getSectionStarts();

        // The list is filled from the map keys on first use after each rebuild, since rebuild()
        // clears it.
        if (sectionStarts.size() == 0) {
            for (Integer position : mSectionCache.getSectionMap().keySet()) {
                sectionStarts.add(position);
            }
        }

        // A section index past the end maps to getItemCount().
        return section < sectionStarts.size() ? sectionStarts.get(section) : getItemCount();
    }

    @Override
    public int getSectionForPosition(int position) {
        Object[] sections = getSections();

        int sectionIndex = getSectionIndex(position);

        // Out-of-range indexes fall back to section 0.
        return sectionIndex >= sections.length ? 0 : sectionIndex;
    }

    @Override
    public Object[] getSections() {
        return mSectionCache.getSectionTitles();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Only a different cursor instance drops the sections. Swapping in the same one keeps
        // them.
        if (getCursor() != newCursor) {
            mSectionCache.invalidate();
        }
        return super.swapCursor(newCursor);
    }

    /**
     * Subclasses implementing the section ViewHolder should implement this method.
     */
    protected abstract SectionViewHolder<TSection> createSectionViewHolder(View sectionView);

    /**
     * Subclasses implementing the cursor ViewHolder should implement this method. Cursor views
     * are bound to the cursor row that holds the actual data.
     */
    protected abstract CursorViewHolder createCursorViewHolder(View itemView);

    /**
     * Extracts the section value from the current Cursor position.
     */
    protected abstract TSection getSectionValue(Cursor cursor) throws IllegalStateException;

    /**
     * Lazily rebuilt cache of the section map, the section start positions and the section titles.
     */
    private class SectionIndex {
        private Object[] sectionTitles;
        private boolean dirty = true;
        private SortedMap<Integer, TSection> sectionMap = new TreeMap<Integer, TSection>();
        private final ArrayList<Integer> sectionStarts = new ArrayList<Integer>();

        public void invalidate() {
            dirty = true;
        }

        public SortedMap<Integer, TSection> getSectionMap() {
            if (dirty) {
                rebuild();
            }

            return sectionMap;
        }

        public List<Integer> getSectionStarts() {
            if (dirty) {
                rebuild();
            }

            return sectionStarts;
        }

        public Object[] getSectionTitles() {
            if (dirty) {
                rebuild();
            }

            if(sectionTitles == null){
                sectionTitles = buildTitles(sectionMap);
            }

            return sectionTitles;
        }

        private void rebuild() {
            sectionMap = buildSections();
            // Both are reset here and refilled by their getters on next use.
            sectionTitles = null;
            sectionStarts.clear();
        }

        private Object[] buildTitles(Map<Integer, TSection> sectionMap){
            // Below KitKat titles are cut to 3 characters, so "December" becomes "Dec". From
            // KitKat on they are never cut. A null section gets "".
            int numberOfChars =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                            3 : Integer.MAX_VALUE;

            String[] titles = new String[sectionMap.size()];
            int index = 0;
            for (TSection section : sectionMap.values()) {
                if (section == null) {
                    titles[index] = "";
                } else if (section.toString().length() >= numberOfChars) {
                    titles[index] = section.toString().substring(0, numberOfChars);
                } else {
                    titles[index] = section.toString();
                }
                index++;
            }
            return titles;
        }
    }

    /**
     * View holder for the items that are bound to the cursor rows.
     */
    public static abstract class CursorViewHolder extends RecyclerView.ViewHolder {
        public CursorViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindCursor(Cursor cursor);
    }

    /**
     * Define a specific view to bind to indices in the adapter that appear seperate from the cursor items.
     */
    public static abstract class SectionViewHolder<TSection> extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindSection(TSection section);
    }

}
