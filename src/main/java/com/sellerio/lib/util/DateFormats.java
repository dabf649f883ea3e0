/*
 * Formats Joda-Time timestamps and second counts for display, picking wording by how recent a
 * timestamp is. initialize must run before any formatting call: it builds the shared time-of-day
 * formatter from the device's 24-hour setting, then the two renderers that use it, and
 * formatMillis, formatDateTime, formatTimeOfDay and formatDateOnly all read those static fields.
 * formatRelative sorts a timestamp into today, yesterday, this week or older and hands it to a
 * renderer, so one bucketing yields either a time-bearing label or a date-only label. The
 * elapsed-time methods are plain arithmetic on seconds and need no initialization.
 */
package com.sellerio.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.sellerio.lib.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public final class DateFormats {
    private static DateTimeFormatter timeFormatter;
    private static DateRenderer timeRenderer;
    private static DateRenderer dateRenderer;

    public static void initialize(Context context) {
        boolean use24HourFormat = DateFormat.is24HourFormat(context);
        // "H:mm" prints 14:05, while "h:mma" prints 2:05 followed directly by the locale's AM/PM
        // marker, with no space.
        timeFormatter = use24HourFormat
                ? DateTimeFormat.forPattern("H:mm")
                : DateTimeFormat.forPattern("h:mma");

        // The time renderer embeds timeFormatter into its own formatters, so it has to be built
        // after timeFormatter is assigned.
        timeRenderer = new TimeStampFormatter(context, timeFormatter);
        dateRenderer = new RelativeDateFormatter(context);
    }

    public static DateTime startOfToday() {
        return new DateTime().withTimeAtStartOfDay();
    }

    public static boolean isToday(DateTime timestamp) {
        // isAfter is strict, so a timestamp exactly at today's midnight is not counted as today
        // and falls into the yesterday bucket of formatRelative.
        return timestamp.isAfter(startOfToday());
    }

    public static boolean isSinceYesterday(DateTime timestamp) {
        // Also true for anything today or later; formatRelative tests isToday first, so in
        // practice this branch catches only the previous calendar day.
        return timestamp.isAfter(startOfToday().minusDays(1));
    }

    public static boolean isThisWeek(DateTime timestamp) {
        // Day 1 is Monday in Joda-Time's ISO week, so the week starts at Monday midnight in the
        // default time zone.
        DateTime startOfWeek = new DateTime().withDayOfWeek(1).withTimeAtStartOfDay();
        return timestamp.isAfter(startOfWeek);
    }

    public static String formatDateTime(DateTime timestamp) {
        return formatMillis(timestamp.getMillis());
    }

    public static String formatMillis(long millis) {
        // Throws NullPointerException if initialize has not been called yet.
        return timeFormatter.print(millis);
    }

    private static String padTwo(int value) {
        // Pads to two digits only: 5 gives "05", 42 gives "42", 123 gives "123".
        return value > 9 ? "" + value : "0" + value;
    }

    /**
     * Example: 3725 gives minutes 62 and seconds 5, then hours 1 and minutes 2, so "1:02:05"; 65
     * gives "01:05". Hours are never padded.
     */
    public static String formatElapsedTime(int seconds) {
        int minutes = seconds / 60;
        seconds %= 60;

        String result = padTwo(seconds);

        int hours = minutes / 60;
        minutes %= 60;

        result = padTwo(minutes) + ":" + result;

        if (hours > 0) {
            result = hours + ":" + result;
        }

        return result;
    }

    public static String formatTimeOfDay(DateTime timestamp) {
        return formatRelative(timestamp, timeRenderer);
    }

    public static String formatDateOnly(DateTime timestamp) {
        return formatRelative(timestamp, dateRenderer);
    }

    public static String formatElapsedMillis(long elapsedMillis, boolean showHoursAlways) {
        // Integer division drops the sub-second part, so 61999 ms counts as 61 seconds.
        int elapsedSeconds = (int) (elapsedMillis / 1000);
        return formatClock(elapsedSeconds, showHoursAlways);
    }

    public static String formatClock(int elapsedSeconds, boolean showHoursAlways) {
        // Example: 3725 s gives hours 1, remainder 125, minutes 2, seconds 5, so "01:02:05"; 125 s
        // without showHoursAlways gives "02:05".
        int hours = elapsedSeconds / 3600;
        int remainder = elapsedSeconds - 3600 * hours;
        int minutes = remainder / 60;
        int seconds = remainder - minutes * 60;

        if (hours > 0 || showHoursAlways) {
            return String.format("%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds);
        } else {
            return String.format("%02d:%02d",
                    minutes,
                    seconds);
        }
    }

    private static String formatRelative(DateTime timestamp, DateRenderer renderer) {
        // Each test also accepts every newer timestamp, so the narrowest bucket must be checked
        // first; timestamps in the future land in the today bucket.
        if (isToday(timestamp)) {
            return renderer.formatToday(timestamp);
        } else if (isSinceYesterday(timestamp)) {
            return renderer.formatYesterday(timestamp);
        } else if (isThisWeek(timestamp)) {
            return renderer.formatThisWeek(timestamp);
        } else {
            return renderer.formatOlder(timestamp);
        }
    }

    private interface DateRenderer {
        String formatToday(DateTime timestamp);
        String formatYesterday(DateTime timestamp);
        String formatThisWeek(DateTime timestamp);
        String formatOlder(DateTime timestamp);
    }

    private static class RelativeDateFormatter implements DateRenderer {
        public RelativeDateFormatter(Context context) {
            // For this week the weekday name is printed in the default locale, for older dates in
            // the current year "d MMMM" such as "5 March", and for earlier years a medium date
            // that includes the year.
            this.resources = context.getResources();

            this.dayOfWeekFormatter = new DateTimeFormatterBuilder()
                    .appendDayOfWeekText()
                    .toFormatter();

            this.dayMonthFormatter = DateTimeFormat.forPattern("d MMMM");
            this.mediumDateFormatter = DateTimeFormat.mediumDate();
        }

        private final Resources resources;
        private final DateTimeFormatter dayOfWeekFormatter;
        private final DateTimeFormatter dayMonthFormatter;
        private final DateTimeFormatter mediumDateFormatter;

        @Override
        public String formatToday(DateTime timestamp) {
            return resources.getString(R.string.sf__Today);
        }

        @Override
        public String formatYesterday(DateTime timestamp) {
            return resources.getString(R.string.sf__Yesterday);
        }

        @Override
        public String formatThisWeek(DateTime timestamp) {
            return dayOfWeekFormatter.print(timestamp);
        }

        @Override
        public String formatOlder(DateTime timestamp) {
            DateTime now = new DateTime();
            // Compares calendar years only, so a date from last December seen in January is
            // printed with the year-bearing medium format.
            if (timestamp.getYear() == now.getYear()) {
                return dayMonthFormatter.print(timestamp);
            } else {
                return mediumDateFormatter.print(timestamp);
            }
        }
    }

    private static class TimeStampFormatter implements DateRenderer {
        private final DateTimeFormatter yesterdayFormatter;
        private final DateTimeFormatter weekdayFormatter;
        private final DateTimeFormatter fullDateFormatter;

        public TimeStampFormatter(Context context, DateTimeFormatter timeFormatter) {
            Resources resources = context.getResources();
            // Prints the localized yesterday string, a comma and space, then the time of day in
            // the format chosen by initialize.
            yesterdayFormatter = new DateTimeFormatterBuilder()
                    .appendLiteral(resources.getString(R.string.sf__Yesterday))
                    .appendLiteral(", ")
                    .append(timeFormatter)
                    .toFormatter();

            weekdayFormatter = new DateTimeFormatterBuilder()
                    .appendDayOfWeekText()
                    .appendLiteral(", ")
                    .append(timeFormatter)
                    .toFormatter();

            // Style "MS" is a medium date followed by a short time.
            fullDateFormatter = new DateTimeFormatterBuilder()
                    .append(DateTimeFormat.forStyle("MS"))
                    .toFormatter();
        }

        @Override
        public String formatToday(DateTime timestamp) {
            // Today's entries show only the time, through the same shared formatter as
            // formatMillis.
            return DateFormats.formatDateTime(timestamp);
        }

        @Override
        public String formatYesterday(DateTime timestamp) {
            return yesterdayFormatter.print(timestamp);
        }

        @Override
        public String formatThisWeek(DateTime timestamp) {
            return weekdayFormatter.print(timestamp);
        }

        @Override
        public String formatOlder(DateTime timestamp) {
            return fullDateFormatter.print(timestamp);
        }
    }
}
