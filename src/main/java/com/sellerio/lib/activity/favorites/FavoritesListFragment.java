/*
 * Adds search to the favorites list. onQuery stores the filter, hands the query to the adapter for
 * highlighting and reloads; a non-empty filter loads search results, optionally limited to one
 * chat by chatId. With a filter, the first tap on a result narrows the search to that chat, and a
 * tap in the narrowed list opens the chat focused on that message; back leaves the narrowed list.
 */
package com.sellerio.lib.activity.favorites;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.ChatDetailsCursor;
import com.sellerio.lib.data.model.Message;

public class FavoritesListFragment extends FavoritesBaseFragment implements FavoritesFilterListener {
    private Long chatId;
    private String filter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyStateView emptyView = getEmptyStateView();
        emptyView.setBubbleVisible(true);
    }

    @Override
    public void onQuery(String query) {
        boolean isEmptyFilter = TextUtils.isEmpty(query);
        if (isEmptyFilter) {
            // An empty query also drops any narrowing to a single chat.
            chatId = null;
        }

        EmptyStateView emptyView = getEmptyStateView();
        emptyView.setBubbleVisible(isEmptyFilter);
        emptyView.setEmptyText(isEmptyFilter ?
                R.string.sf__favorites_list_is_empty :
                R.string.sf__favorites_search_list_is_empty);

        // TextUtils.equals is null-safe, but null and an empty string count as different, so going
        // from null to empty still reloads.
        if (!TextUtils.equals(filter, query)) {
            getAdapter().setQuery(query);
            filter = query;
            reloadLoader();
        }
    }

    @Override
    protected Bundle createLoaderArgs() {
        Bundle args = new Bundle();
        args.putString("filter", filter);
        if (chatId != null) {
            args.putLong("chat_id", chatId);
        }
        return args;
    }

    @Override
    protected Loader<Cursor> createLoader(Bundle args) {
        if (args != null) {
            final String filter = args.getString("filter");
            if (!TextUtils.isEmpty(filter)) {
                long chatId = args.getLong("chat_id", 0L);
                // A missing or zero chat_id searches all chats.
                Long chatId2 = (chatId > 0) ? chatId : null;

                return CoreManager.getInstance().getMessageStore().createSearchLoader(filter, chatId2);
            }
        }
        return super.createLoader(args);
    }

    @Override
    protected void onDataLoaded(ChatDetailsCursor data) {
        // When a narrowed search yields exactly one row, that chat opens at once and the cursor
        // never reaches the adapter; chatId is cleared so the next load is not narrowed.
        if (chatId != null && data.getCount() == 1) {
            ChatDetails det = data.getDetails();
            if (det != null) {
                chatId = null;
                openChatAt(det);
                return;
            }
        }
        super.onDataLoaded(data);
    }

    @Override
    protected void openChat(ChatDetails details) {
        // Only a non-empty filter takes the search path.
        if (!TextUtils.isEmpty(filter)) {
            if (chatId == null) {
                chatId = details.getChat().id;
                reloadLoader();
            } else {
                openChatAt(details);
            }
        } else {
            super.openChat(details);
        }
    }

    private void openChatAt(ChatDetails details) {
        // requireLastMessage demands a last message, which becomes the focus message of the opened
        // chat.
        Message lastMessage = details.requireLastMessage();
        buildChatActivity(details)
                .withFocusMessage(lastMessage)
                .start();
    }

    @Override
    public boolean consumeBack() {
        // Back first widens a narrowed search and reports the press as handled; otherwise the
        // press is left to the caller.
        if (chatId != null) {
            chatId = null;
            reloadLoader();
            return true;
        } else {
            return false;
        }
    }
}
