/*
 * Supplies the app's primary and secondary colours and tints switches, spinners, buttons and check
 * boxes with them. Custom values come from AppSettings when present, and resource colours are used
 * otherwise. Shade variants are derived from the base colours with one fixed factor. An anonymous
 * listener, registered on the EventBus at construction, posts an EmptyRecordK through MainThread
 * when either theme colour changes; unregister removes it.
 */
package com.sellerio.lib.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.model.EmptyRecordK;
import com.sellerio.lib.model.SettingsChangedEvent;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.ColorUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

/**
 * Colorizes themes based on custom theme colors
 */
public class ThemeColorizer {

    private final EventBus eventBus;
    private final Context context;
    private final AppSettings settings;

    /**
     * This is used to derive the shade variants of the theme colors.
     */
    private static float shadeFactor = -1.0f / 32.0f;

    public ThemeColorizer(@NonNull EventBus eventBus, @NonNull Context context, @NonNull AppSettings settings) {
        this.eventBus = Preconditions.checkNotNull(eventBus);
        this.context = Preconditions.checkNotNull(context);
        this.settings = Preconditions.checkNotNull(settings);
        // busListener is set by a field initializer, which Java runs before the constructor body,
        // so it is already non-null when registered here.
        eventBus.register(busListener);
    }

    public int getPrimaryColor() {
        Integer customColor = settings.getPrimaryColor();
        // Settings are read on every call with no caching, so a changed custom colour takes effect
        // the next time a theme is applied.
        return (customColor != null) ? customColor.intValue() : AndroidCompat.getColorCompat(context, R.color.sf__primary);
    }

    public int getPrimaryShade() {
        return ColorUtils.brighten(getPrimaryColor(), shadeFactor);
    }

    public int getSecondaryColor() {
        Integer customColor = settings.getSecondaryColor();
        return (customColor != null) ? customColor.intValue() : AndroidCompat.getColorCompat(context, R.color.sf__secondary);
    }

    public int getSecondaryShade() {
        return ColorUtils.brighten(getSecondaryColor(), shadeFactor);
    }

    public void applySwitchTheme(@NonNull SwitchCompat control) {
        int primaryColor = getPrimaryColor();
        // Only the first colour follows the theme; the two neutral colours come from fixed
        // resources regardless of custom settings.
        ViewUtils.tintSwitch(control,
                primaryColor,
                AndroidCompat.getColorCompat(context, R.color.sf__neutral_very_light),
                AndroidCompat.getColorCompat(context, R.color.sf__neutral_light));
    }

    public void applySpinnerTheme(@NonNull AppCompatSpinner control) {
        int selectedColor = getPrimaryColor();
        int unselectedColor = AndroidCompat.getColorCompat(context, R.color.sf__neutral);
        ViewUtils.tintSpinner(control, unselectedColor, selectedColor);
    }

    public void applyButtonTheme(@NonNull AppCompatButton control) {
        // The button gets the primary colour and its shade, both recomputed from the current
        // settings.
        ViewUtils.tintButton(control, getPrimaryColor(), getPrimaryShade());
    }

    public void applyCheckBoxTheme(@NonNull AppCompatCheckBox control) {
        int selectedColor = getPrimaryColor();
        int unselectedColor = AndroidCompat.getColorCompat(context, R.color.sf__neutral);
        ViewUtils.tintCheckBox(control, unselectedColor, selectedColor);
    }

    void unregister() {
       eventBus.unregister(busListener);
    }

    private final Object busListener = new Object() {
        @Subscribe
        public void onEvent(SettingsChangedEvent event) {
            // Only theme colour changes trigger the post; changes to any other setting are
            // ignored.
            if (event.isPrimaryColorChanged() || event.isSecondaryColorChanged()) {
                MainThread.postEvent(new EmptyRecordK());
            }
        }
    };

}
