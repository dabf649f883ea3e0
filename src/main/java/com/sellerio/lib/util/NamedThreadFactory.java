package com.sellerio.lib.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads as prefix plus a counter starting at 1, e.g. "sellerio-thread-1", then
 * "sellerio-thread-2". The atomic counter keeps numbers unique across threads.
 */
public class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger counter = new AtomicInteger(1);
  private final String namePrefix;

  public NamedThreadFactory(String namePrefix) {
    this.namePrefix = com.sellerio.sdk.utils.Preconditions.checkNotNull(namePrefix);
  }

  public NamedThreadFactory() {
    this("sellerio-thread-");
  }

  @Override
  public Thread newThread(Runnable r) {
    int threadNum = counter.getAndIncrement();
    return new Thread(r, namePrefix + threadNum);
  }
}
