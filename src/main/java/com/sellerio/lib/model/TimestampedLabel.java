/*
 * Pairs a long timestamp with a label, both fixed. Neither is checked, so the label may be null.
 */
package com.sellerio.lib.model;

public class TimestampedLabel {
    private final long timestamp;
    private final String label;

    public TimestampedLabel(long timestamp, String label) {
        this.timestamp = timestamp;
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }
}
