/*
 * Binds an AudioItem to a play/pause/download button, a seek bar and an elapsed-time label. attach
 * registers an item listener and syncs the views once. Item callbacks then refresh either the
 * secondary progress or the whole state. While the item is PLAYING, progressRunnable polls every
 * 125 ms and leaves the bar alone while the user presses it. Seek-bar touches are reported back to
 * the item. detach stops the polling and unregisters the listener before calling super.detach.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.AudioItem;
import com.sellerio.lib.activity.chat.item.AudioItem.State;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressUtils;

public class AudioContentViewHolder extends MessageContentViewHolder<View, AudioItem> {

    private TextView labelView;
    private PlayPauseButton playButton;
    private SeekBar seekBar;

    public AudioContentViewHolder(View view) {
        super(view);

        labelView = (TextView) view.findViewById(R.id.progress_label);
        playButton = (PlayPauseButton) view.findViewById(R.id.play_pause_button);
        playButton.setOnClickListener(playClickListener);
        // Gives the button a non-null state before any item is attached; the click handler reads
        // it back.
        playButton.setState(PlayPauseButton.State.PLAY);

        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
    }

    @Override
    public void attach(MessageContentListener listener, AudioItem item) {
        super.attach(listener, item);

        // Bind listeners
        item.addListener(stateListener);

        // Initialize progress
        updateProgress(item);
        // Both progress values are synced here, and updateState then runs the poll once.
        updateBuffered(item);

        // Sync play/pause button state
        updateState(item);
    }

    @Override
    public void detach() {
        View view = getView();
        // Drops any queued poll so it cannot refresh or repost for an item that is going away.
        view.removeCallbacks(progressRunnable);

        AudioItem item = getDataAdapter();
        // Unregistered before super.detach, while getDataAdapter still resolves here to the item
        // it was added to.
        item.removeListener(stateListener);

        super.detach();
    }

    private void updateState(AudioItem item) {
        State state = item.getState();
        PlayPauseButton.State buttonState = toButtonState(state);
        playButton.setState(buttonState);
        // Next the runnable is run directly. That refreshes progress unless the bar is pressed
        // and, when the new state is PLAYING, starts the 125 ms polling loop.
        updateLabel(item);

        // Force runnable to execute to update scrub progress
        progressRunnable.run();

        // Enable/disable scrub motion
        boolean enabled = state != State.NOT_DOWNLOADED;
        // Scrubbing is allowed in every state except NOT_DOWNLOADED.
        seekBar.setEnabled(enabled);
    }

    private void updateProgress(AudioItem item) {
        float progress = item.getBuffered();
        // The item's fraction is converted to seek-bar units for the primary progress.
        int progressAbs = ProgressUtils.toProgress(seekBar, progress);
        seekBar.setProgress(progressAbs);

        updateLabel(item);
        refreshBuffered(item);
    }

    private void updateLabel(AudioItem item) {
        int duration = item.getDurationSeconds();

        // A non-positive duration hides the label but keeps its space, since INVISIBLE still takes
        // part in layout.
        if (duration > 0) {
            float progress = ProgressUtils.getFraction(seekBar);
            boolean playing = item.getState() == State.PLAYING;

            // At position 0 and not playing, the full duration is shown. Otherwise the elapsed
            // part is shown, and the compound *= truncates it to int; e.g. 90 s at 0.33 gives
            // 29.7, so 29.
            if (progress > 0 || playing) {
                duration *= progress;
            }

            String label = DateFormats.formatElapsedTime(duration);
            labelView.setText(label);
            labelView.setVisibility(View.VISIBLE);
        } else {
            // Reserve space
            labelView.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshBuffered(AudioItem item) {
        // Zero out secondary progress
        seekBar.setSecondaryProgress(0);
        updateBuffered(item);
    }

    private void updateBuffered(AudioItem item) {
        float progress = item.getProgress();
        int progressAbs = ProgressUtils.toProgress(seekBar, progress);
        // Secondary progress is set to 0 before the real value is applied.
        seekBar.setSecondaryProgress(0);
        seekBar.setSecondaryProgress(progressAbs);
    }

    private PlayPauseButton.State toButtonState(State state) {
        PlayPauseButton.State buttonState;

        // The button shows the next action: PLAYING shows PAUSE, PAUSED shows PLAY, NOT_DOWNLOADED
        // shows DOWNLOAD. Any other state throws.
        switch (state) {
            case NOT_DOWNLOADED:
                buttonState = PlayPauseButton.State.DOWNLOAD;
                break;
            case PLAYING:
                buttonState = PlayPauseButton.State.PAUSE;
                break;
            case PAUSED:
                buttonState = PlayPauseButton.State.PLAY;
                break;
            default:
                throw new IllegalArgumentException("unknown state");
        }

        return buttonState;
    }

    /**
     * onChanged only touches secondary progress, while onStateChanged resyncs the button, label,
     * poll and scrub enablement.
     */
    private final AudioItem.Listener stateListener = new AudioItem.Listener() {
        @Override
        public void onChanged() {
            AudioItem item = getDataAdapter();
            updateBuffered(item);
        }

        @Override
        public void onStateChanged() {
            AudioItem item = getDataAdapter();
            updateState(item);
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAttached()) {
                AudioItem item = getDataAdapter();

                // While the user holds the bar, polling does not overwrite the thumb position they
                // are dragging.
                if (!seekBar.isPressed()) {
                    updateProgress(item);
                }

                if (item.getState() == State.PLAYING) {
                    View view = getView();
                    // Removing before posting keeps at most one poll queued, even when updateState
                    // calls run directly while one is already pending.
                    view.removeCallbacks(progressRunnable);
                    view.postDelayed(progressRunnable, 125);
                }
            }
        }
    };

    /**
     * The action taken depends on the button's current state, not on the item's state.
     */
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AudioItem item = getDataAdapter();
            PlayPauseButton.State state = playButton.getState();

            if (state == PlayPauseButton.State.DOWNLOAD) {
                item.setAutoPlay(true);
            } else if (state == PlayPauseButton.State.PLAY) {
                float progress = ProgressUtils.getFraction(seekBar);

                // A thumb at the very end (within float rounding of 1.0) restarts from 0; e.g.
                // 1000 of 1000 gives 1.0, which becomes 0.
                if (progress >= 0.9999f) {
                    progress = 0;
                }

                item.seekTo(progress);
            } else if (state == PlayPauseButton.State.PAUSE) {
                item.togglePlay();
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Checks the holder's own bar, so setProgress calls from updateProgress are not fed
            // back to the item.
            if (AudioContentViewHolder.this.seekBar.isPressed()) {
                AudioItem item = getDataAdapter();
                updateLabel(item);

                float progressRel = ProgressUtils.getFraction(seekBar);
                item.onProgress(progressRel);
                refreshBuffered(item);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            AudioItem item = getDataAdapter();
            float progress = ProgressUtils.getFraction(seekBar);
            item.onBuffered(progress);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AudioItem item = getDataAdapter();
            float progress = ProgressUtils.getFraction(seekBar);
            // The final scrub position is handed to the item only when the finger lifts.
            item.seekPosition(progress);
        }
    };

    public static class PlayPauseButton extends AppCompatImageView {

        /**
         * Custom state attributes, each one a single entry, merged into the drawable state so a
         * state-list drawable can pick the icon.
         */
        private static final int[] playDrawable = {
                R.attr.sf__state_play };
        private static final int[] pauseDrawable = {
                R.attr.sf__state_pause };
        private static final int[] downloadDrawable = {
                R.attr.sf__state_download };

        public enum State {
            PLAY, PAUSE, DOWNLOAD
        }

        private State state;

        public PlayPauseButton(Context context) {
            super(context);
        }

        public PlayPauseButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PlayPauseButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            // Reserves one extra slot for the single custom state merged below.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            // The state is null until the first setState, and then only the framework states
            // apply.
            if (state != null) {
                mergeDrawableStates(drawableState, stateDrawable(state));
            }

            return drawableState;
        }

        private static int[] stateDrawable(State state) {
            int[] drawable;

            switch (state) {
                case PLAY:
                    drawable = playDrawable;
                    break;
                case PAUSE:
                    drawable = pauseDrawable;
                    break;
                case DOWNLOAD:
                    drawable = downloadDrawable;
                    break;
                default:
                    throw new IllegalArgumentException("unknown state");
            }

            return drawable;
        }

        public State getState() {
            return state;
        }

        public void setState(State newState) {
            // Setting the same state again skips the drawable refresh.
            if (state != newState) {
                state = Preconditions.checkNotNull(newState);
                refreshDrawableState();
            }
        }

    }

}
