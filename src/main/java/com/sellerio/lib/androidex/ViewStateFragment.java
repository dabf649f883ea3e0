package com.sellerio.lib.androidex;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
* Keeps a bundle of view state that is captured when the view is destroyed or
* when the instance state is saved, and restores it on creation.
*/
public class ViewStateFragment  extends Fragment {

    private Bundle viewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored only from saved state, and cleared again in onStart, so it can only be read
            // while the view is being created.
            this.viewState = savedInstanceState.getBundle("view_state");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops the restored state once the view is built, so the next capture starts fresh.
        this.viewState = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // view is always non null before destroying
        View view = checkNotNull(getView());
        if (this.viewState == null) {
            // Skipped when onSaveInstanceState already captured state after onStart.
            this.viewState = createViewState(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View view = getView();
        // The view may already be gone here. In that case the last capture, possibly null, is what
        // gets saved.
        if (this.viewState == null && view != null) {
            this.viewState = createViewState(view);
        }

        outState.putBundle("view_state", viewState);
    }

    protected Bundle createViewState(View view) {
        return new Bundle();
    }

    protected Bundle getViewState() {
        return viewState;
    }
}
