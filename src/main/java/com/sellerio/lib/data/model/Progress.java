/*
 * Holds a position with an optional total and ratio. The constructor checks both bounds, and
 * getRatio falls back to position/total.
 */
package com.sellerio.lib.data.model;

import com.sellerio.sdk.utils.Preconditions;

public class Progress {

    private final long position;
    private final Long total;
    private final Float ratio;

    public Progress(long position, Long total) {
        this(position, total, null);
    }

    public Progress(long position, Long total, Float ratio) {
        // A ratio outside 0..1, or a total below position, fails the argument check.
        Preconditions.checkArgument(ratio == null || ratio >= 0f && ratio <= 1f);
        Preconditions.checkArgument(total == null || total >= position);

        this.position = position;
        this.total = total;
        this.ratio = ratio;
    }

    public long getPosition() {
        return position;
    }

    public Long getTotal() {
        return total;
    }

    public long requireTotal() {
        return Preconditions.checkNotNull(total);
    }

    /**
     * A stored ratio wins. Otherwise position 25 with total 100 gives 0.25. With neither, the
     * result is null.
     */
    public Float getRatio() {
        if (ratio != null) {
            return ratio;
        }
        else {
            return total != null
                    ? (float) position / total
                    : null;
        }
    }

    public float getRatioValue() {
        return Preconditions.checkNotNull(getRatio());
    }

}
