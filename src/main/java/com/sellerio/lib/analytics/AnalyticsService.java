package com.sellerio.lib.analytics;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;

/**
 * Where core.AnalyticsTracker sends its events; aws.AnalyticsTracker implements it.
 */
public interface AnalyticsService {

    AnalyticsEvent createEvent(String eventType);

    void recordEvent(AnalyticsEvent event);
}
