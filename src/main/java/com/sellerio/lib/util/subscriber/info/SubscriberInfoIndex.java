/*
 * Looks up the SubscriberInfo recorded for a given subscriber class.
 */
package com.sellerio.lib.util.subscriber.info;

public interface SubscriberInfoIndex {
    SubscriberInfo getSubscriberInfo(Class<?> subscriberClass);
}
