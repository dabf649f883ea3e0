package com.sellerio.lib.util;

import org.joda.time.Period;

/**
 * Short labels for self-destruct times: the largest non-zero unit of a period ("30s", "5m", "1h",
 * "3d", "1w").
 */
public class DurationFormatter {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Label of a timer setting.
     */
    public static String formatPeriod(Period period) {
        return format(period);
    }

    /**
     * Label of a remaining time.
     */
    public static String format(Period period) {
        if (period.getYears() > 0) {
            return period.getYears() + "y";
        } else if (period.getMonths() > 0) {
            return period.getMonths() + "mo";
        } else if (period.getWeeks() > 0) {
            return period.getWeeks() + "w";
        } else if (period.getDays() > 0) {
            return period.getDays() + "d";
        } else if (period.getHours() > 0) {
            return period.getHours() + "h";
        } else if (period.getMinutes() > 0) {
            return period.getMinutes() + "m";
        }
        return period.getSeconds() + "s";
    }

    /**
     * Milliseconds until the label of a remaining time (in ms) shows the next lower value.
     */
    public static long toMillis(long remaining) {
        long unit = remaining >= DAY ? DAY : remaining >= HOUR ? HOUR : remaining >= MINUTE ? MINUTE : SECOND;
        return remaining % unit;
    }
}
