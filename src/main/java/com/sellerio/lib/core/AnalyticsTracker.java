/*
 * Builds named analytics events with optional string attributes and records them through an
 * AnalyticsService, and forwards throwables to an ErrorLogger. A caller gets an EventBuilder from
 * newEvent, chains addAttribute calls, then calls send, which schedules recording through
 * MainThread. Either collaborator may be null, and the matching work is then skipped. The shared
 * enabled flag gates both event recording and error reporting.
 */
package com.sellerio.lib.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.sellerio.lib.analytics.AnalyticsService;
import com.sellerio.lib.flavor.lock.ErrorLogger;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Centralizes capture of analytics data.  You create the event using the supported event name.
 * You may add name/value pairs, and then you call 'send' which records the event.
 */
public class AnalyticsTracker {

    private final AnalyticsService analyticsService;
    private final ErrorLogger errorReporter;
    /**
     * Read when the event is recorded, not when send is called, so a change between the two
     * decides whether the event goes out.
     */
    private boolean enabled = true;

    public AnalyticsTracker(@Nullable AnalyticsService analyticsService, @Nullable ErrorLogger errorLogger) {
        this.analyticsService = analyticsService;
        this.errorReporter = errorLogger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @NonNull
    public EventBuilder newEvent(@NonNull String eventName) {
        return new EventBuilder(eventName);
    }

    public void reportError(@NonNull Throwable exception) {
        if (enabled && (errorReporter != null)) {
            errorReporter.logError(exception);
        }
    }

    /**
     * Inner, non-static class, so recording can read the tracker's enabled flag and service.
     */
    public class EventBuilder {

        private final String eventName;
        /**
         * Created lazily on the first addAttribute call, and stays null for events without
         * attributes, which recordEvent checks for.
         */
        private Map<String, String> attributes;

        private EventBuilder(@NonNull String eventName) {
            this.eventName = Preconditions.checkNotNull(eventName);
        }

        @NonNull
        public EventBuilder addAttribute(@NonNull String name, @Nullable String value) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            // A null value deletes any earlier value for the name, so chained optional values that
            // are absent are left out instead of being stored as null.
            if (value != null) {
                attributes.put(name, value);
            }
            else {
                attributes.remove(name);
            }
            return this;
        }

        public void send() {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    recordEvent();
                }
            });
        }

        private void recordEvent() {
            if (enabled && analyticsService != null) {
                AnalyticsEvent event = analyticsService.createEvent(eventName);
                // The map is iterated as it stands when recording runs; send does not copy it.
                if (attributes != null) {
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        event.addAttribute(entry.getKey(), entry.getValue());
                    }
                }
                analyticsService.recordEvent(event);
            }
        }

    }

}
