/*
 * Steps a frame counter through 1, 2, 3 on a DelayedTask ticker, telling the TickListener on every
 * step. Starting kicks off the ticker unless a tick is already pending; pausing only changes the
 * state, and the ticker keeps stepping until the frame is 3, so a pause ends on frame 3. The frame
 * starts at 3, so the first tick after starting shows frame 1.
 */
package com.sellerio.lib.activity.chat;

import com.sellerio.lib.util.DelayedTask;
import com.sellerio.sdk.utils.Preconditions;

// Cycles the typing dots frame from one to three dots every 300 ms while started.

public class TypingDotsAnimator {

    private AnimationState state = AnimationState.PAUSED;
    private int frame = 3;

    public enum AnimationState {
        STARTED,
        PAUSED
    }

    public int getFrame() {
        return frame;
    }

    public void setState(AnimationState state) {
        if (this.state != state) {
            // A null argument differs from the current state, so it reaches this check and fails.
            this.state = Preconditions.checkNotNull(state);

            switch (this.state) {
                case STARTED:
                    if (!ticker.isPending()) {
                        ticker.execute();
                    }
                    break;
            }
        }
    }

    // Timer

    private final DelayedTask ticker = new DelayedTask() {
        @Override
        public void execute() {
            // Runs while started, or while paused until frame 3; for example a pause at frame 1
            // still ticks to 2 and to 3, then stops rescheduling.
            if (frame < 3 || state == AnimationState.STARTED) {
                frame = frame < 3 ? frame + 1 : 1;
                listener.onTick();
                schedule(300);
            }
        }
    };

    // Dependencies

    private TickListener listener;

    public interface TickListener {
        void onTick();
    }

    public TypingDotsAnimator(TickListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

}
