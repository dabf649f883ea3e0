/*
 * Pairs a subscriber object with one of its methods. Two pairs are equal only for the very same
 * subscriber instance and equal methods. The volatile active flag starts true.
 */
package com.sellerio.eventbus;

final class Subscription {

	final Object subscriber;
	final SubscriberMethod method;

	volatile boolean active;

	Subscription(Object subscriber, SubscriberMethod method) {
		this.subscriber = subscriber;
		this.method = method;
		active = true;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Subscription) {
			Subscription otherSubscription = (Subscription) other;
			return subscriber == otherSubscription.subscriber
					&& method.equals(otherSubscription.method);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return subscriber.hashCode() + method.methodKey.hashCode();
	}
}
