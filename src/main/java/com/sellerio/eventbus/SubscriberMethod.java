package com.sellerio.eventbus;

import java.lang.reflect.Method;

/**
 * One {@link Subscribe} method of a subscriber class. methodKey names the declaring class, the
 * method and its event type.
 */
public final class SubscriberMethod {

	final Method method;
	final Class<?> eventType;
	final ThreadMode threadMode;
	final int priority;
	final String methodKey;

	public SubscriberMethod(Method method, Class<?> eventType, ThreadMode threadMode, int priority) {
		this.method = method;
		this.eventType = eventType;
		this.threadMode = threadMode;
		this.priority = priority;
		methodKey = method.getDeclaringClass().getName() + '#' + method.getName() + '(' + eventType.getName() + ')';
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SubscriberMethod && methodKey.equals(((SubscriberMethod) other).methodKey);
	}

	@Override
	public int hashCode() {
		return methodKey.hashCode();
	}
}
