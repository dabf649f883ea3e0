/*
 * Immutable event with three flags, set once in the constructor, telling subscribers which
 * branding values changed.
 */
package com.sellerio.lib.model;

/**
 * The company branding changed: its name and/or its theme colours.
 */
public class SettingsChangedEvent {
    private final boolean nameChanged;
    private final boolean primaryColorChanged;
    private final boolean secondaryColorChanged;

    /**
     * Any combination of flags is accepted, all false included.
     */
    public SettingsChangedEvent(boolean nameChanged, boolean primaryColorChanged, boolean secondaryColorChanged) {
        this.nameChanged = nameChanged;
        this.primaryColorChanged = primaryColorChanged;
        this.secondaryColorChanged = secondaryColorChanged;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    /** The title shows the company name. */
    public boolean isTitleChanged() {
        // Reads the same field as isNameChanged, so the two getters always agree.
        return nameChanged;
    }

    public boolean isPrimaryColorChanged() {
        return primaryColorChanged;
    }

    public boolean isSecondaryColorChanged() {
        return secondaryColorChanged;
    }
}
