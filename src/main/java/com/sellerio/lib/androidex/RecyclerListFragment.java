/*
 * Starts with the progress view shown and the list container hidden, then toggles between list and
 * empty view each time its adapter reports a full data change. onViewCreated locates the progress,
 * empty and list views through overridable finders. setAdapter attaches an adapter to the recycler
 * view and registers the observer, which onDestroyView removes again. setAdapter needs the view
 * created first, since it uses the recycler view found there.
 */
package com.sellerio.lib.androidex;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.util.ViewUtils;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;
import static com.sellerio.sdk.utils.Preconditions.checkState;

/**
 * A fragment similar to {@link android.app.ListFragment} for a
 * {@link RecyclerView}, with utilities for toggling between a progress view,
 * an empty view and the adapted view.
 *
 * <h3>Assumptions</h3>
 * The view defines <tt>@android:id/list</tt>; <tt>@android:id/empty</tt> and
 * <tt>@android:id/progress</tt> are optional.
 */
public class RecyclerListFragment extends Fragment {

    private RecyclerView.Adapter adapter;

    private View progressView;
    private View emptyView;
    private View listContainer;

    private RecyclerView recyclerView;

    /**
     * Only onChanged is overridden, so item-range notices such as inserts or removals do not
     * change which view is visible; notifyDataSetChanged does.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                // With an empty view, zero items shows it in place of the list; without one, the
                // list is shown whatever the count.
                boolean empty = adapter.getItemCount() == 0;
                ViewUtils.setVisible(listContainer, !empty);
                ViewUtils.setVisible(emptyView, empty);
            } else {
                ViewUtils.setVisible(listContainer, true);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.emptyView = findEmptyView(view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        this.progressView = findProgressView(view);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        listContainer = findListView(view);
        listContainer.setVisibility(View.GONE);

        this.recyclerView = findRecyclerView(listContainer);
        checkNotNull(recyclerView);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
            // The adapter is dropped with the view, so a recreated view needs setAdapter again.
            adapter = null;
        }
        super.onDestroyView();
    }

    protected void setAdapter(RecyclerView.Adapter adapter) {
        checkNotNull(adapter);
        // Unregistering the old adapter first stops its changes from toggling views for the new
        // one.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(dataObserver);
        }
        this.adapter = adapter;
        this.adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(this.adapter);
    }

    protected View findProgressView(View view) {
        return view.findViewById(android.R.id.progress);
    }

    protected View findEmptyView(View view) {
        return view.findViewById(android.R.id.empty);
    }

    protected View findListView(View view) {
        return view.findViewById(android.R.id.list);
    }

    protected RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The children are searched, not the group, because group.findViewById would return
            // the container itself, which carries the list id. A found view is searched in turn;
            // with no recycler view under it the result is null and onViewCreated's check fails.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = group.getChildAt(i).findViewById(android.R.id.list);
                if (found != null) {
                    return findRecyclerView(found);
                }
            }
        }
        return null;
    }

    protected RecyclerView getRecyclerView() {
        checkState(this.recyclerView != null);
        return this.recyclerView;
    }

    protected View getEmptyView() {
        return emptyView;
    }

    protected View requireEmptyView() {
        return checkNotNull(getEmptyView());
    }
}
