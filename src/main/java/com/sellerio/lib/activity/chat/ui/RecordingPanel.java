/*
 * Shows the recording bar above the chat input: elapsed time, a blinking indicator and a cancel
 * hint. show fades it in and resets the timer to zero, startIndicator records the real start,
 * begins the once-a-second ticker and starts blinking, and hide fades it out. The recording flag
 * set by show and cleared by hide is what AudioRecordController reads to tell whether a gesture is
 * still live.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.androidex.AnimationEndListener;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.sdk.utils.Preconditions;

public class RecordingPanel extends ViewWrapper<View> {
    private final TextView timeLabel;
    private final TextView hintLabel;
    private final View indicator;
    /**
     * 0 means no start has been reported yet, and the label then shows zero time.
     */
    private long recordStartTime = 0;
    private boolean recording;
    /**
     * Removing pending posts before posting again keeps a single tick chain when run is called
     * more than once.
     */
    private final Runnable ticker = new Runnable() {

        @Override
        public void run() {
            updateTimeLabel();
            View view = getView();
            view.removeCallbacks(ticker);
            view.postDelayed(ticker, 1000);
        }

    };

    public RecordingPanel(View view) {
        super(view);
        // Starts hidden; show makes it visible.
        view.setVisibility(View.GONE);
        recording = false;
        timeLabel = (TextView) view.findViewById(R.id.time_label);
        indicator = view.findViewById(R.id.record_indicator);
        String hint = view.getContext().getString(
                R.string.sf__audio_recording_cancel_hint);
        hintLabel = (TextView) view.findViewById(R.id.hint_label);
        hintLabel.setText(hint);
    }

    public static RecordingPanel create(final Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.sf__record_audio_panel, parent, false);
        return new RecordingPanel(view);
    }

    public void show() {
        if (!recording) {
            recording = true;
            final AlphaAnimation iana = new AlphaAnimation(0, 1);
            iana.setDuration(128);
            // Reset so the label reads zero until startIndicator, which requires 0, records the
            // real start.
            recordStartTime = 0;
            updateTimeLabel();
            View view = getView();
            view.setVisibility(View.VISIBLE);
            view.startAnimation(iana);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void startIndicator() {
        // Valid once per show; a second call before the next show fails this check.
        Preconditions.checkState(recordStartTime == 0);
        recordStartTime = System.currentTimeMillis();
        ticker.run();
        BlinkAnimation blinkAnimation = new BlinkAnimation(indicator);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        indicator.startAnimation(blinkAnimation);
    }

    /**
     * Elapsed milliseconds are cut to whole seconds, e.g. 61500 ms gives 61.
     */
    private void updateTimeLabel() {
        String time = DateFormats
                .formatElapsedTime((recordStartTime > 0) ? ((int) (System
                        .currentTimeMillis() - recordStartTime)) / 1000 : 0);
        timeLabel.setText(time);
    }

    public void hide() {
        if (recording) {
            // Cleared at once, so isRecording is false during the 128 ms fade; the view goes GONE
            // and blinking stops when the fade ends.
            recording = false;

            final AlphaAnimation outan = new AlphaAnimation(1, 0);
            outan.setDuration(128);
            outan.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                    indicator.clearAnimation();
                }

            });
            View view = getView();
            view.setVisibility(View.VISIBLE);
            view.startAnimation(outan);
        }
    }

    public void setHintAlpha(float alpha) {
        hintLabel.setAlpha(alpha);
    }

    private static class BlinkAnimation extends Animation {

        private final View target;

        public BlinkAnimation(View target) {
            this.target = Preconditions.checkNotNull(target);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            // Steps instead of fading: visible in the first half of each 1000 ms cycle, hidden in
            // the second.
            target.setAlpha(interpolatedTime < 0.5f ? 1 : 0);
        }

    }

}
