/*
 * Chooses between a plain text and a typing text with animated dots, calling
 * TypingListener.onTypingChanged whenever the shown string may change. setTypingState builds the
 * typing text from user names through string resources and runs the dots animator only while
 * composing; each animator tick also fires onTypingChanged. getText substitutes the current
 * frame's dots for the {dots} placeholder.
 */
package com.sellerio.lib.activity.chat;

import android.content.Context;
import android.text.TextUtils;

import com.sellerio.lib.R;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;

import java.util.List;

// Manages the typing indicator message and its dots animation.

public class TypingIndicator {

    // Dependencies

    private final TypingListener listener;

    public interface TypingListener {
        void onTypingChanged();
    }

    // Data

    private final String[] dotFrames = {"", ".", "..", "..."};
    private String text;
    private String typingText;
    private TypingState state = TypingState.IDLE;

    private final TypingDotsAnimator animator;

    // Lifetime

    public TypingIndicator(TypingListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
        animator = new TypingDotsAnimator(tickListener);
    }

    // API

    public String getText() {
        // Idle shows the plain text; any other state shows the typing text with {dots} replaced,
        // for example by ".." at frame 2.
        String typing;
        if (state == TypingState.IDLE) {
            typing = text;
        } else {
            int frame = animator.getFrame();
            String dots = dotFrames[frame];
            typing = typingText.replace("{dots}", dots);
        }
        return typing;
    }

    public void setText(String text) {
        // Only notifies while idle, because in any other state the typing text is shown and the
        // plain text change is not visible.
        if (!TextUtils.equals(this.text, text)) {
            this.text = text;
            if (state == TypingState.IDLE) {
                listener.onTypingChanged();
            }
        }
    }

    public void setTypingState(TypingState state, List<String> users) {
        TypingState oldState = this.state;
        this.state = Preconditions.checkNotNull(state);

        boolean oldVisible = oldState != TypingState.IDLE;
        boolean newVisible = state != TypingState.IDLE;
        String oldTypingText = this.typingText;
        // Only a non-idle state rebuilds the typing text and sets the animator.
        if (newVisible) {
            String typingText = buildTypingText(users);
            if (!typingText.equals(this.typingText)) {
                this.typingText = typingText;
            }
            // COMPOSING runs the dots; other non-idle states pause them, which lets the dots
            // finish at frame 3.
            TypingDotsAnimator.AnimationState animatorState = state == TypingState.COMPOSING ? TypingDotsAnimator.AnimationState.STARTED : TypingDotsAnimator.AnimationState.PAUSED;
            animator.setState(animatorState);
        }

        // Notifies when visibility flips or the typing text changes; switching between two
        // non-idle states with the same names does not notify here, though remaining animator
        // ticks still do.
        if (oldVisible != newVisible || !TextUtils.equals(oldTypingText, this.typingText)) {
            listener.onTypingChanged();
        }
    }

    // Listeners

    private final TypingDotsAnimator.TickListener tickListener = new TypingDotsAnimator.TickListener() {
        @Override
        public void onTick() {
            listener.onTypingChanged();
        }
    };

    // Implementation

    private static String buildTypingText(List<String> names) {
        Context context = CoreManager.getInstance().getContext();
        String result;
        if (names == null || names.isEmpty()) {
            result = context.getString(R.string.sf__typing_no_name);
        } else if (names.size() == 1) {
            String firstKey = names.get(0);
            String firstName = firstKey;
            String string = context.getString(R.string.sf__typing_single_name);
            result = string.replace("{name}", firstName);
        } else if (names.size() == 2) {
            String firstKey = names.get(0);
            String secondKey = names.get(1);
            String firstName = firstKey;
            String secondName = secondKey;
            String string = context.getString(R.string.sf__typing_two_names);
            result = string.replace("{name1}", firstName).replace("{name2}", secondName);
        } else {
            result = context.getString(R.string.sf__typing_several_names);
        }
        return result;
    }

}
