package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics is not served): the
 * session and event clients that aws.AnalyticsTracker calls. Recorded events are kept until
 * submitEvents, which writes them to the log.
 */
public class MobileAnalyticsManager {
    private static final String TAG = "MobileAnalytics";

    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    /** Sessions only frame the events on the real service; nothing to keep here. */
    public static class SessionClient {
        public void pauseSession() {
        }

        public void resumeSession() {
        }
    }

    public static class EventClient {
        private final List<AnalyticsEvent> recorded = new ArrayList<>();

        public AnalyticsEvent createEvent(String eventType) {
            return new AnalyticsEvent(eventType);
        }

        public synchronized void recordEvent(AnalyticsEvent event) {
            recorded.add(event);
        }

        public synchronized void submitEvents() {
            for (AnalyticsEvent event : recorded) {
                Log.i(TAG, event.toString());
            }
            recorded.clear();
        }
    }
}
