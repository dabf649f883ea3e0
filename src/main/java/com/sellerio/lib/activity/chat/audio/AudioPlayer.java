/*
 * Plays one AudioSource at a time through a single MediaPlayer, with a tag naming the owner of the
 * current clip, and reports state changes and buffer updates to registered listeners. play() stops
 * any current clip and lets the source set the data source. It then enters PREPARING and prepares
 * asynchronously. The prepared callback applies any pending seek and starts playback unless a
 * pause arrived in the meantime. Progress and seeks are fractions of the duration. stop(), which
 * player errors also run, clears the source, tag, flags and state back to null.
 */
package com.sellerio.lib.activity.chat.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.sellerio.lib.util.ListenerSet;

import java.io.IOException;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;
import static com.sellerio.sdk.utils.Preconditions.checkState;

public class AudioPlayer {

    /**
     * A null state, not a constant, means no clip: it is the initial value and the one stop()
     * sets.
     */
    public enum State {
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * The methods are empty defaults, so subclasses override only the callbacks they need.
     */
    public static abstract class Listener {
        public void onStateChanged(
                final State previousState,
                final State newState,
                final PlaybackInfo playbackInfo
        ) {
        }

        public void onBufferUpdated() {
        }
    }

    private final ListenerSet<Listener> listeners = new ListenerSet<>();
    private final MediaPlayer player;

    public AudioPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnBufferingUpdateListener(bufferingListener);
        player.setOnErrorListener(errorListener);
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Milliseconds from MediaPlayer, or -1 until onPrepared has run.
     */
    public int getDuration() {
        if (isPrepared()) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * Returns -1 with no source and the pending seek fraction while preparing. Once prepared it
     * returns position over duration: 15000 of 60000 ms gives 0.25, and it stays -1 if the
     * duration is not positive.
     */
    public float getProgress() {
        float progress = -1;
        if (hasSource()) {
            if (isPrepared()) {
                int duration = getDuration();
                if (duration > 0) {
                    progress = player.getCurrentPosition() / (float) duration;
                }
            } else {
                progress = seekOnPrepare;
            }
        }
        return progress;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * -1 until the first buffering update and again after stop; otherwise a fraction from 0 to 1.
     */
    public float getBuffered() {
        return bufferProgress;
    }

    private AudioSource source;
    private Object tag;

    private float bufferProgress = -1;

    protected void setState(final State newState) {
        setStateWithInfo(newState, null);
    }

    private State state = null;

    /**
     * Listeners are notified only on a real change. info is null except on completion, where it is
     * a CompletedInfo.
     */
    protected void setStateWithInfo(final State newState, final PlaybackInfo info) {
        if (newState != state) {
            final State previous = state;
            state = newState;

            listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
                @Override
                public void perform(Listener listener) {
                    listener.onStateChanged(previous, newState, info);
                }
            });
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Stopping first makes listeners see (old, null) and then (null, PREPARING) for the new clip.
     */
    public void play(final AudioSource source, final Object tag, final float seekPosition) throws IOException {
        if (hasSource()) {
            stop();
        }

        this.seekOnPrepare = seekPosition;
        this.source = checkNotNull(source);
        this.tag = tag;

        // On failure the player is reset and source and tag are cleared, so hasSource() is false
        // and the state stays null.
        try {
            source.prepare(player);
        } catch (IOException e) {
            player.reset();
            this.source = null;
            this.tag = null;
            throw e;
        }


        // PREPARING is set before prepareAsync so that onPrepared finds it and starts playback.
        setState(State.PREPARING);
        player.prepareAsync();
    }

    public void stop() {
        if (hasSource()) {
            player.reset();
            source = null;
            tag = null;
            prepared = false;

            bufferProgress = -1;
            seekOnPrepare = 0;

            setState(null);
        }
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    private boolean prepared = false;


    /**
     * While PREPARING only the state changes; onPrepared then sees PAUSED and does not start the
     * player.
     */
    public void pause() {
        checkState(state == State.PREPARING || state == State.PLAYING);

        if (state == State.PLAYING) {
            player.pause();
        }
        setState(State.PAUSED);
    }

    /**
     * Before preparation this returns to PREPARING, so onPrepared starts playback later.
     */
    public void resume() {
        checkState(state == State.PAUSED);

        if (prepared) {
            setState(State.PLAYING);
            player.start();
        } else {
            setState(State.PREPARING);
        }
    }

    private float seekOnPrepare = 0;

    /**
     * value is a fraction of the duration: 0.5 of 60000 ms seeks to 30000 ms. Before preparation
     * it is only stored and applied in onPrepared.
     */
    public void seekTo(final float value) {
        checkState(hasSource());
        if (isPrepared()) {
            final float duration = getDuration();
            checkState(duration > 0.0f);
            player.seekTo((int) (duration * value));
        } else {
            seekOnPrepare = value;
        }
    }


    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            // This is set before the seek below because seekTo checks isPrepared and would
            // otherwise store the value again.
            prepared = true;

            // Zero is skipped because a freshly prepared player already starts at the beginning.
            // The seek is applied even when a pause during preparation left the clip PAUSED, so
            // resume starts from it.
            if (seekOnPrepare > 0) {
                seekTo(seekOnPrepare);
            }

            if (state == State.PREPARING) {
                setState(State.PLAYING);
                player.start();
            }
        }
    };


    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, final int percent) {
            // MediaPlayer reports 0 to 100, stored as 0 to 1, for example 40 becomes 0.4.
            bufferProgress = percent / 100.0f;
            listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
                @Override
                public void perform(Listener listener) {
                    listener.onBufferUpdated();
                }
            });
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of a clip is reported as PAUSED; the CompletedInfo argument is what tells it
            // apart from a user pause.
            setStateWithInfo(State.PAUSED, new CompletedInfo());
        }
    };


    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            stop();
            return true;
        }
    };
}
