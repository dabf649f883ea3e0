/*
 * Exposes a subscriber class, its subscriber methods, and a linked super-level SubscriberInfo.
 */
package com.sellerio.lib.util.subscriber.info;

import com.sellerio.eventbus.SubscriberMethod;

public interface SubscriberInfo {
    Class<?> getSubscriberClass();

    SubscriberMethod[] getSubscriberMethods();

    SubscriberInfo getSuperSubscriberInfo();
}
