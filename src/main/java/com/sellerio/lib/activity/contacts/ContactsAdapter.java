/*
 * Adapts a contacts cursor into a list sectioned by the uppercase first letter of each name, with
 * section headers, fast-scroll bubble text and optional multi-selection. Each row holder rebuilds
 * its User from the cursor on bind, loads the avatar through the shared AvatarManager, and dims
 * and disables rows whose ids are in the disabled set. Taps, context-menu items and selection
 * changes are routed to the ContactActionListener and SelectionListener that the owner sets.
 * Selection state lives in the adapter's id sets rather than in the views, so it survives row
 * recycling.
 */
package com.sellerio.lib.activity.contacts;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;
import com.sellerio.lib.R;
import com.sellerio.lib.androidex.SectionedCursorAdapter;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ContactsAdapter extends SectionedCursorAdapter
        implements RecyclerViewFastScroller.BubbleTextGetter {
    /**
     * Used only in selectable mode, where bindCursor themes each checkbox with it, so it must be
     * set before rows bind in that mode.
     */
    private ThemeColorizer contactsFilter;
    private SelectionListener selectionListener;
    private ContactActionListener listener;

    private boolean selectable = false;
    /**
     * Zero means no limit; see the row click listener.
     */
    private int maxSelection = 0;
    /**
     * Holds User.id values; setSelectedIds replaces the whole set.
     */
    private final Set<Long> selectedIds = new HashSet();
    /**
     * Rows whose ids are in this set are dimmed, disabled and, when selectable, shown checked.
     */
    private final Set<Long> disabledIds = new HashSet();

    private final AvatarManager avatarLoader;

    public ContactsAdapter(Context context, AvatarManager avatarLoader) {
        super(context, R.layout.sf__list_divider, R.layout.sf__contact_list_item);

        this.avatarLoader = avatarLoader;
    }

    public void setContactsFilter(ThemeColorizer contactsFilter) {
        this.contactsFilter = Preconditions.checkNotNull(contactsFilter);
    }

    @Override
    public String getTextToShowInBubble(int position) {
        String title;

        // Positions outside the item range, or ones with no section, give an empty bubble instead
        // of failing.
        if (position >= 0 && position < getItemCount()) {
            int section = getSectionForPosition(position);
            if (section >= 0) {
                title = (String) getSections()[section];
            } else {
                title = "";
            }
        } else {
            title = "";
        }

        return title;
    }

    public interface ContactActionListener {
        void onOpen(User user);

        void onInfo(User user);

        void onDelete(User user);
    }

    public void setActionListener(ContactActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object getSectionValue(Cursor cursor) throws IllegalStateException {
        return sectionName(cursor);
    }

    protected String sectionName(Cursor cursor) throws IllegalStateException {
        String name = User.nameFromCursor(cursor);
        // Takes the first character uppercased with the English locale, so "émile" gives "É" and
        // "alice" gives "A"; a null or empty name gives an empty section.
        return !TextUtils.isEmpty(name) ? name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "";
    }

    /**
     * Subclasses can override these factory methods to supply their own row or header holders.
     */
    protected ContactHolder newContactHolder(View listItemView) {
        return new ContactHolder(listItemView);
    }

    @Override
    protected SectionViewHolder createSectionViewHolder(View view) {
        return newHeaderHolder(view);
    }

    @Override
    protected CursorViewHolder createCursorViewHolder(View mainView) {
        return newContactHolder(mainView);
    }

    protected HeaderHolder newHeaderHolder(View listItemView) {
        return new HeaderHolder(listItemView);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setMaxSelection(int maxSelection) {
        // Negative limits are rejected; zero turns the limit off.
        Preconditions.checkArgument(maxSelection >= 0);
        this.maxSelection = maxSelection;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setSelectedIds(Collection<Long> ids) {
        // Only changes which ids are selected; rows already on screen keep their checkbox state
        // until they are bound again.
        selectedIds.clear();
        selectedIds.addAll(ids);
    }

    private boolean isSelected(User user) {
        return selectedIds.contains(user.id);
    }

    private void toggleSelection(User user, ContactHolder holder) {
        boolean isChecked = false;
        // The new checked state is the opposite of the user's current membership in selectedIds.
        if (!isSelected(user)) {
            isChecked = true;
        }

        // The checkbox is updated directly on this holder, so the tapped row changes without a
        // rebind.
        holder.setChecked(isChecked);

        if (isChecked) {
            selectedIds.add(user.id);
        } else {
            selectedIds.remove(user.id);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(user, isChecked);
        }
    }

    public void setDisabledIds(Collection<Long> ids) {
        disabledIds.clear();
        disabledIds.addAll(ids);
    }

    private static class HeaderHolder extends SectionViewHolder<String> {
        private final TextView textView;

        public HeaderHolder(View listItemView) {
            super(listItemView);

            // The section header layout's root view is itself the TextView.
            textView = (TextView) listItemView;
        }

        @Override
        public void bindSection(String section) {
            textView.setText(section);
        }
    }

    private class ContactHolder extends CursorViewHolder {
        private final AvatarView avatarView;
        private final TextView titleLabel;
        private final AppCompatCheckBox checkBox;

        private User user;

        public ContactHolder(View itemView) {
            super(itemView);

            avatarView = (AvatarView) itemView.findViewById(R.id.avatar_view);
            titleLabel = (TextView) itemView.findViewById(R.id.title_label);

            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.check_box);

            itemView.setOnClickListener(clickListener);
            itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Kept on the holder so the click and context-menu listeners act on this row's current
            // contact.
            user = User.fromCursor(cursor);
            user = Preconditions.checkNotNull(user);

            titleLabel.setText(user.name);

            avatarLoader.bind(avatarView, user, AvatarSize.BASE);

            boolean disabled = disabledIds.contains(user.id);
            // Disabled rows are drawn at half opacity and set disabled.
            itemView.setAlpha(disabled ? 0.5f : 1.0f);
            itemView.setEnabled(!disabled);

            if (selectable) {
                checkBox.setVisibility(View.VISIBLE);

                // A disabled contact always shows checked, even though it is not added to
                // selectedIds.
                boolean isChecked = disabled || isSelected(user);
                setChecked(isChecked);

                contactsFilter.applyCheckBoxTheme(checkBox);
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }

        private final MenuItem.OnMenuItemClickListener openInfoListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled;
                // Without a listener the item reports unhandled, leaving the click to the menu's
                // default handling.
                if (listener != null) {
                    listener.onInfo(user);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        };

        private final MenuItem.OnMenuItemClickListener deleteListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled;

                if (listener != null) {
                    listener.onDelete(user);
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        };

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onOpen runs on every tap, even in selectable mode, and before the selection is
                // toggled.
                if (listener != null && user != null) {
                    listener.onOpen(user);
                }

                if (user != null && selectable) {
                    if (isSelected(user)) {
                        toggleSelection(user, ContactHolder.this);
                    } else {
                        // Deselecting always works, but a new selection is added only while below
                        // the limit: with maxSelection 3 and three ids selected, tapping an
                        // unselected row does nothing.
                        if (maxSelection == 0 || selectedIds.size() < maxSelection) {
                            toggleSelection(user, ContactHolder.this);
                        }
                    }
                }
            }
        };

        private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Before the first bind, user is still null and the menu gets no entries.
                if (user != null) {
                    menu.setHeaderTitle(user.name);

                    menu.add(R.string.sf__contact_action_info).setOnMenuItemClickListener(openInfoListener);
                    menu.add(R.string.sf__contact_action_delete).setOnMenuItemClickListener(deleteListener);
                }
            }
        };
    }

    /**
     * Called after selectedIds is updated, with the row's new checked state.
     */
    public interface SelectionListener {
        void onSelectionChanged(User user, boolean isSelected);
    }
}
