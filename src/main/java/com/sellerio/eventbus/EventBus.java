package com.sellerio.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delivers posted events to the {@link Subscribe} methods of registered objects whose parameter
 * type is the event's class or one of its supertypes, higher priority first. Handlers are found by
 * reflection in the subscriber's class and its superclasses. post may be called from any thread.
 */
public class EventBus {

	private static volatile EventBus instance;

	private static final Map<Class<?>, List<SubscriberMethod>> methodCache = new ConcurrentHashMap<>();
	private static final Map<Class<?>, List<Class<?>>> eventTypeCache = new ConcurrentHashMap<>();

	private static final Comparator<Subscription> BY_PRIORITY = new Comparator<Subscription>() {
		@Override
		public int compare(Subscription a, Subscription b) {
			return Integer.compare(b.method.priority, a.method.priority);
		}
	};

	private final Map<Class<?>, List<Subscription>> subscriptionsByEventType = new HashMap<>();
	private final Map<Object, List<Subscription>> subscriptionsBySubscriber = new IdentityHashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The app's bus. */
	public static EventBus getInstance() {
		if (instance == null) {
			synchronized (EventBus.class) {
				if (instance == null) {
					instance = new EventBus();
				}
			}
		}
		return instance;
	}

	/** Registers every {@link Subscribe} method of the subscriber; a second call does nothing. */
	public void register(Object subscriber) {
		List<SubscriberMethod> methods = findSubscriberMethods(subscriber.getClass());
		synchronized (this) {
			if (subscriptionsBySubscriber.containsKey(subscriber)) {
				return;
			}
			List<Subscription> subscriptions = new ArrayList<>(methods.size());
			for (SubscriberMethod method : methods) {
				Subscription subscription = new Subscription(subscriber, method);
				List<Subscription> forType = subscriptionsByEventType.get(method.eventType);
				// Copy on write, so a post that read the old list is not disturbed.
				forType = forType == null ? new ArrayList<Subscription>() : new ArrayList<>(forType);
				forType.add(subscription);
				subscriptionsByEventType.put(method.eventType, forType);
				subscriptions.add(subscription);
			}
			subscriptionsBySubscriber.put(subscriber, subscriptions);
		}
	}

	/** Stops all deliveries to the subscriber, queued ones included; harmless if not registered. */
	public void unregister(Object subscriber) {
		synchronized (this) {
			List<Subscription> subscriptions = subscriptionsBySubscriber.remove(subscriber);
			if (subscriptions == null) {
				return;
			}
			for (Subscription subscription : subscriptions) {
				subscription.active = false;
				List<Subscription> forType = new ArrayList<>(subscriptionsByEventType.get(subscription.method.eventType));
				forType.remove(subscription);
				subscriptionsByEventType.put(subscription.method.eventType, forType);
			}
		}
	}

	/**
	 * Delivers the event. An exception thrown by a handler called on this thread is rethrown,
	 * unchecked ones as they are.
	 */
	public void post(Object event) {
		List<Subscription> subscriptions = new ArrayList<>();
		synchronized (this) {
			for (Class<?> type : eventTypes(event.getClass())) {
				List<Subscription> forType = subscriptionsByEventType.get(type);
				if (forType != null) {
					subscriptions.addAll(forType);
				}
			}
		}
		Collections.sort(subscriptions, BY_PRIORITY);
		boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
		for (final Subscription subscription : subscriptions) {
			if (subscription.method.threadMode == ThreadMode.MAIN && !onMainThread) {
				final Object queued = event;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						invoke(subscription, queued);
					}
				});
			} else {
				invoke(subscription, event);
			}
		}
	}

	private static void invoke(Subscription subscription, Object event) {
		if (!subscription.active) {
			return;
		}
		try {
			subscription.method.method.invoke(subscription.subscriber, event);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The subscriber's handlers, its own first; one overridden in a subclass counts once. */
	private static List<SubscriberMethod> findSubscriberMethods(Class<?> subscriberClass) {
		List<SubscriberMethod> found = methodCache.get(subscriberClass);
		if (found != null) {
			return found;
		}
		found = new ArrayList<>();
		Set<String> signatures = new HashSet<>();
		// Framework and library base classes hold no handlers, and listing their methods may need
		// classes that are not there.
		for (Class<?> type = subscriberClass; type != null && !isFrameworkClass(type.getName()); type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Subscribe subscribe = method.getAnnotation(Subscribe.class);
				if (subscribe == null || Modifier.isStatic(method.getModifiers())) {
					continue;
				}
				Class<?>[] parameters = method.getParameterTypes();
				if (parameters.length != 1) {
					throw new IllegalArgumentException("@Subscribe method needs one parameter: " + method);
				}
				if (signatures.add(method.getName() + '(' + parameters[0].getName() + ')')) {
					// Handlers of anonymous or package-private classes are not reachable otherwise.
					method.setAccessible(true);
					found.add(new SubscriberMethod(method, parameters[0], subscribe.threadMode(), subscribe.priority()));
				}
			}
		}
		methodCache.put(subscriberClass, found);
		return found;
	}

	private static boolean isFrameworkClass(String name) {
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
	}

	/** The class, its superclasses and all their interfaces. */
	private static List<Class<?>> eventTypes(Class<?> eventClass) {
		List<Class<?>> types = eventTypeCache.get(eventClass);
		if (types == null) {
			Set<Class<?>> all = new LinkedHashSet<>();
			for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
				addWithInterfaces(all, type);
			}
			types = new ArrayList<>(all);
			eventTypeCache.put(eventClass, types);
		}
		return types;
	}

	private static void addWithInterfaces(Set<Class<?>> all, Class<?> type) {
		if (all.add(type)) {
			for (Class<?> implemented : type.getInterfaces()) {
				addWithInterfaces(all, implemented);
			}
		}
	}
}
