/*
 * Acts as a share target: three tabs list favourite chats, contacts and groups, and each tab
 * fragment gets the same shareListener. When the user picks a target, the listener turns the
 * incoming ACTION_SEND or ACTION_SEND_MULTIPLE content into messages. It then opens ChatActivity
 * for that target and finishes. If nothing usable was shared, it shows an error and stays open.
 */
package com.sellerio.lib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.events.ChatClickHandler;
import com.sellerio.lib.activity.events.ContactClickHandler;
import com.sellerio.lib.activity.events.GroupClickHandler;
import com.sellerio.lib.activity.events.ItemClickListener;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.AttachmentLoader;
import com.sellerio.lib.message2.Message;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AuthenticatedActivity {

    @Override
    protected boolean shouldRedirectAfterLogin() {
        return true;
    }

    /**
     * Uses the toolbar layout variant with tabs when ToolbarActivity inflates the toolbar.
     */
    @Override
    protected int getToolbarLayoutId() {
        return R.layout.sf__action_bar_with_tabs;
    }

    @Override protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        setContentView(R.layout.sf__contacts_activity);

        setTitle(R.string.sf__choose_a_chat);

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        final FragmentManager fm = getFragmentManager();
        // FragmentPagerAdapter calls getItem only for pages it does not already have. Restored
        // pages are wired in onAttachFragment instead.
        viewPager.setAdapter(new TabsAdapter(fm, this));

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getPageTitle, so its positions must match getItem's.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Tabs that the pager restores after recreation are not made by getItem, so they get the
        // pick listener here.
        if (fragment instanceof ChatClickHandler) ((ChatClickHandler) fragment).setListener(shareListener);
        else if (fragment instanceof ContactClickHandler) ((ContactClickHandler) fragment).setListener(shareListener);
        else if (fragment instanceof GroupClickHandler) ((GroupClickHandler) fragment).setListener(shareListener);
    }

    /**
     * Positions are fixed: 0 favourites, 1 contacts, 2 groups. getCount of 3 keeps the pager
     * inside those cases; any other index throws.
     */
    private class TabsAdapter extends android.support.v13.app.FragmentPagerAdapter {
        private final Context context;

        public TabsAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = Preconditions.checkNotNull(context);
        }

        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.sf__favorites_title);
                case 1:
                    return context.getString(R.string.sf__contacts_title);
                case 2:
                    return context.getString(R.string.sf__groups_title);
            }
            throw new RuntimeException("invalid fragment index");
        }

        @Override public Fragment getItem(int i) {
            switch (i) {
                case 0: {
                    final ChatClickHandler handler = new ChatClickHandler();
                    handler.setListener(shareListener);
                    return handler;
                }
                case 1: {
                    final ContactClickHandler handler = new ContactClickHandler();
                    handler.setListener(shareListener);
                    return handler;
                }
                case 2: {
                    final GroupClickHandler handler = new GroupClickHandler();
                    handler.setListener(shareListener);
                    return handler;
                }
            }
            throw new RuntimeException("invalid fragment index");
        }

        @Override public int getCount() {
            return 3;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final ItemClickListener shareListener = new ItemClickListener() {
        // The picked chat, user and group are passed as given to withTarget, so the handlers
        // decide which of them to fill.
        @Override public void onItemClick(Chat chat, User user, Group group) {
            final AttachmentLoader loader = new AttachmentLoader(ShareActivity.this);
            final ArrayList<Message> messages = new ArrayList<>();

            final Intent intent = Preconditions.checkNotNull(getIntent());
            final String action = intent.getAction();
            // A single share prefers the stream. If EXTRA_STREAM is set, EXTRA_TEXT is ignored,
            // and a stream that fails to resolve leaves the list empty instead of falling back to
            // the text.
            if (Intent.ACTION_SEND.equals(action)) {
                final Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    try {
                        messages.add(loader.resolveMedia(stream));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(text)) {
                        messages.add(loader.createText(text));
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Unresolvable entries are skipped inside collectStreams, so one bad URI does not
                // block the others.
                collectStreams(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM), messages, loader);
            }

            // Only a non-empty list opens the chat. For example, a multi-share whose two URIs both
            // fail shows the invalid-content message and keeps the picker open.
            if (!messages.isEmpty()) {
                new ChatActivity.ChatIntentBuilder(ShareActivity.this)
                        .withTarget(chat, user, group)
                        .withMessages(messages)
                        .start();
                finish();
            } else {
                ActivityNavigator.showMessage(ShareActivity.this, R.string.sf__shared_content_is_invalid);
                Log.w("SF", "intent has no files to share");
            }
        }
    };

    /**
     * A null list adds nothing. Each URI is resolved on its own, so three URIs with one failing
     * give two messages, in their original order.
     */
    private void collectStreams(List<Uri> streams, List<Message> out, AttachmentLoader loader) {
        if (streams == null) return;
        for (Uri uri : streams) {
            try {
                out.add(loader.resolveMedia(uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
