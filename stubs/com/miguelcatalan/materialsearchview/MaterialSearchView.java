/*
 * Stand-in for the MaterialSearchView library (not served): a search bar over the toolbar with a text field
 * (id searchTextView), an up button that closes it (action_up_btn) and a button that clears the text
 * (action_empty_btn). It reports text changes and submits to an OnQueryTextListener and its opening and
 * closing to a SearchViewListener.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sellerio.lib.R;

public class MaterialSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    private OnQueryTextListener queryListener;
    private SearchViewListener searchViewListener;
    private boolean open;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout bar = new LinearLayout(context);
        ImageButton upButton = new ImageButton(context);
        upButton.setId(R.id.action_up_btn);
        upButton.setImageResource(R.drawable.sf__ic_arrow_back_white_24dp);
        searchText = new EditText(context);
        searchText.setId(R.id.searchTextView);
        searchText.setSingleLine();
        ImageButton emptyButton = new ImageButton(context);
        emptyButton.setId(R.id.action_empty_btn);
        emptyButton.setImageResource(R.drawable.sf__ic_clear_grey600_18dp);
        bar.addView(upButton);
        bar.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(emptyButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);

        upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        emptyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText(null);
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Every editor action submits the current text, even an empty one, and the listener's
        // return value is ignored. The library's view submits only text that is not blank, and it
        // closes the search and clears the text when there is no listener or the listener returns
        // false.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (queryListener != null && actionId != EditorInfo.IME_ACTION_NONE) {
                queryListener.onQueryTextSubmit(searchText.getText().toString());
            }
            return true;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public boolean isSearchOpen() {
        return open;
    }

    /**
     * A call made while the search is already open runs again and tells the listener again. The
     * library's showSearch returns at once when the search is already open.
     */
    public void showSearch() {
        open = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!open) {
            return;
        }
        open = false;
        searchText.setText(null);
        clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }
}
