/*
 * Checks under Robolectric how the event bus picks handler methods. An event reaches the handlers
 * whose parameter type it is an instance of, in priority order, and stops reaching them after
 * unregister. A MAIN-mode handler posted from another thread runs only once the main looper is
 * idled.
 */
package com.sellerio.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
  /**
   * Three onEvent overloads; each one's parameter type decides which posts reach it.
   */
  static class Handlers {
    final List<String> seen = new ArrayList<>();

    @Subscribe(priority = Integer.MIN_VALUE)
    public void onEvent(CharSequence event) {
      seen.add("last " + event);
    }

    @Subscribe(priority = 5)
    public void onEvent(Object event) {
      seen.add("first " + event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer event) {
      seen.add("main " + event + " " + (Looper.myLooper() == Looper.getMainLooper()));
    }
  }

  @Test
  public void deliversToSupertypeHandlersByPriorityUntilUnregistered() {
    EventBus bus = new EventBus();
    Handlers handlers = new Handlers();
    bus.register(handlers);

    bus.post("a");
    // A String is both an Object and a CharSequence, so both handlers run, priority 5 before
    // Integer.MIN_VALUE; the Integer handler is skipped.
    assertEquals(Arrays.asList("first a", "last a"), handlers.seen);

    bus.unregister(handlers);
    bus.post("b");
    assertEquals(2, handlers.seen.size());
  }

  @Test
  public void mainModeHandlerRunsOnTheMainLooperWhenPostedFromBackground() throws Exception {
    EventBus bus = EventBus.getInstance();
    Handlers handlers = new Handlers();
    bus.register(handlers);

    Thread poster = new Thread(() -> bus.post(7));
    poster.start();
    poster.join();
    // Only the Object handler has run so far, on the poster thread; the MAIN handler waits on the
    // main looper.
    assertEquals(Arrays.asList("first 7"), handlers.seen);

    ShadowLooper.idleMainLooper();
    assertTrue(handlers.seen.contains("main 7 true"));
    // Unregistering keeps later posts to this instance from reaching these handlers.
    bus.unregister(handlers);
  }
}
