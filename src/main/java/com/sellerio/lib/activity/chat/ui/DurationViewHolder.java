/*
 * Shows a duration given in seconds as a formatted label next to a tinted icon. The constructor
 * calls setDuration(0), so the label starts hidden. setColors supplies the theme, and both setters
 * end in updateColor. That method tints the icon with the secondary color for a positive duration
 * and with a neutral color otherwise, and does nothing until colors exist.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.DurationFormatter;
import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.Period;
import org.joda.time.PeriodType;

class DurationViewHolder extends ViewWrapper<View> {

    private final ImageView icon;
    private final TextView label;

    private ThemeColorizer colors;

    /**
     * Boxed so that null means "never set", which lets the first setDuration call always run, even
     * for zero.
     */
    private Long duration;

    public DurationViewHolder(View view) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.image);
        label = (TextView) view.findViewById(R.id.label);
        setDuration(0L);
    }

    public void setColors(ThemeColorizer colors) {
        this.colors = Preconditions.checkNotNull(colors);
        updateColor();
    }


    public void setDuration(long duration) {
        // Setting the same value again skips all the label and tint work.
        if ((this.duration == null) || ! this.duration.equals(duration)) {
            this.duration = duration;
            String text;
            if (this.duration > 0L) {
                // Seconds are turned into milliseconds before the Period is built; e.g. 3700
                // becomes 3,700,000 ms, which normalizes to 1 hour, 1 minute, 40 seconds before
                // formatting.
                Period period = new Period(duration * 1000L, PeriodType.yearWeekDayTime());
                text = DurationFormatter.formatPeriod(period.normalizedStandard());
                label.setText(text);
                label.setVisibility(View.VISIBLE);
            } else {
                // Zero or a negative value removes the label from layout rather than showing an
                // empty text.
                label.setVisibility(View.GONE);
            }

            updateColor();
        }
    }

    private void updateColor() {
        // Until setColors has run there is nothing to tint with; setColors calls this again once
        // the theme arrives.
        if (colors != null) {
            Context context = icon.getContext();
            int color = (this.duration > 0L) ? colors.getSecondaryColor() : AndroidCompat.getColorCompat(context, R.color.sf__neutral);
            icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

}
