/*
 * Maps an int position to a delay: position 0 gives initialDelay, and later positions grow in step
 * with position times multiplier until capped at maxDelay.
 */
package com.sellerio.lib.ui;

public class ExponentialBackoff implements PositionMapper {
  private int initialDelay = 40;
  private int maxDelay = 500;
  private float multiplier = 1.5f;

  public void setInitialDelay(int delay) {
    this.initialDelay = delay;
  }

  public void setMaxDelay(int delay) {
    this.maxDelay = delay;
  }

  public void setMultiplier(float multiplier) {
    this.multiplier = multiplier;
  }

  @Override
  public int mapPosition(int position) {
    final int result;

    if (position == 0) {
      result = initialDelay;
    } else {
      // Example with defaults: position 2 gives (int)(40 * 2 * 1.5) = 120; position 9 gives 540,
      // capped to 500.
      result = Math.min((int) (initialDelay * position * multiplier), maxDelay);
    }

    return result;
  }
}
