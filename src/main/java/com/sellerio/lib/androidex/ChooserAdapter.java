/*
 * Shows a fixed list of icon-and-label entries in a list-style view, with each row inflated from
 * one item layout. ChooserBuilder collects ChooserItem entries, loading each icon from a drawable
 * resource and each label from a string or a string resource, and build hands the collected list
 * to a new adapter. getView caches a row's title and icon views in a holder stored as the view's
 * tag, so a recycled row only rebinds the entry's icon and label. Item ids come from the ids given
 * to addItem, not from row positions.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.util.AndroidCompat;

import java.util.ArrayList;
import java.util.List;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class ChooserAdapter extends BaseAdapter {

    private final List<ChooserEntry> items;
    private final LayoutInflater inflater;

    public ChooserAdapter(Context context, List<ChooserEntry> items) {
        this.items = checkNotNull(items);
        // The inflater is taken from the context once and reused for every new row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ChooserEntry getEntry(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the caller-chosen id passed to addItem, so two entries added with the same id
        // report the same item id.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ChooserViewHolder holder;

        // A convertView is assumed to come from this adapter, so its tag holds the
        // ChooserViewHolder set below; a view from elsewhere would fail the cast.
        if (convertView == null) {
            // attachToRoot is false, so the inflated row is returned unattached and the list view
            // adds it to its own parent.
            view = inflater.inflate(
                    R.layout.sf__chooser_list_item, parent, false);
            holder = new ChooserViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ChooserViewHolder) view.getTag();
        }

        ChooserEntry entry = items.get(position);
        Drawable icon = entry.getIcon();
        holder.icon.setImageDrawable(icon);

        String title = entry.getLabel();
        holder.title.setText(title);

        return view;
    }

    public static class ChooserBuilder {
        private final Context context;
        private final ArrayList<ChooserEntry> entries = new ArrayList<>();

        public ChooserBuilder(Context context) {
            this.context = checkNotNull(context);
        }

        public ChooserBuilder addItem(long id, int iconRes, int nameRes) {
            return addItem(id, iconRes, context.getString(nameRes));
        }

        public ChooserBuilder addItem(long id, int iconRes, String name) {
            // The icon is resolved now, at addItem time, and ChooserItem passes both the drawable
            // and the label through checkNotNull.
            Drawable icon = AndroidCompat.getDrawableCompat(context, iconRes);
            ChooserItem entry = new ChooserItem(id, icon, name);
            entries.add(entry);
            return this;
        }

        public ChooserAdapter build() {
            return new ChooserAdapter(context, entries);
        }
    }

    private static class ChooserViewHolder {

        public final TextView title;
        public final ImageView icon;

        public ChooserViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.title);
            this.icon = (ImageView) view.findViewById(R.id.icon);
        }
    }

    public static class ChooserItem implements ChooserEntry {
        private final long id;
        private final Drawable icon;
        private final String label;

        public ChooserItem(long id, Drawable icon, String label) {
            this.id = id;
            this.icon = checkNotNull(icon);
            this.label = checkNotNull(label);
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String getLabel() {
            return label;
        }
    }

    public interface ChooserEntry {
        public long getId();
        public Drawable getIcon();
        public String getLabel();
    }
}
