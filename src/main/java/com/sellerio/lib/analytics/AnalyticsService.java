package com.sellerio.lib.analytics;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;

/**
 * Where core.AnalyticsTracker sends its events; aws.AnalyticsTracker implements it.
 */
public interface AnalyticsService {

    AnalyticsEvent createEvent2(String eventType);

    void recordEvent2(AnalyticsEvent event);
}
