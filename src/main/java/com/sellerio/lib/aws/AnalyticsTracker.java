package com.sellerio.lib.aws;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

/**
 * Routes every call through the given manager's session and event clients.
 */
public class AnalyticsTracker implements com.sellerio.lib.analytics.AnalyticsService {

	private final MobileAnalyticsManager manager;
	
	public AnalyticsTracker(MobileAnalyticsManager manager) {
		this.manager = manager;
	}
	
	/**
	 * Pauses the session first, then submits the events recorded so far. Pair with resumeSession
	 * when the session should continue.
	 */
	public void pauseAndSubmit() {
		manager.getSessionClient().pauseSession();
		manager.getEventClient().submitEvents();
	}
	
	public void resumeSession() {
		manager.getSessionClient().resumeSession();
	}
	
	public AnalyticsEvent createEvent(String eventType) {
		return manager.getEventClient().createEvent(eventType);
	}
	
	public void recordEvent(AnalyticsEvent event) {
		manager.getEventClient().recordEvent(event);
	}
}
